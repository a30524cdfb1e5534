import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Filter base: keeps the FilterConfig given at init; subclasses write doFilter.
 */
public abstract class GenericFilter implements Filter {
  private FilterConfig filterConfig;

  public void init(FilterConfig filterConfig) throws ServletException {
    this.filterConfig = filterConfig;
  }

  public FilterConfig getFilterConfig() {
    return filterConfig;
  }

  public void destroy() {
    filterConfig = null;
  }
}
