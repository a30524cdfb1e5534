package com.quatanix.sqld.db;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
* Implements the SQL Expression Evaluator, supporting:
*<p>
*  &lt;<i>expression</i>&gt; ::= &lt;<i>disjunction</i>&gt; <br>
*  &lt;<i>disjunction</i>&gt; ::= &lt;<i>conjunction</i>&gt; <br>
*  &lt;<i>disjunction</i>&gt; ::= &lt;<i>disjunction</i>&gt;<b>OR</b>&lt;<i>conjunction</i>&gt;<br>
*  &lt;<i>conjunction</i>&gt; ::= &lt;<i>negation</i>&gt; <br>
*  &lt;<i>conjunction</i>&gt; ::= &lt;<i>conjunction</i>&gt; <b>AND</b> &lt;<i>negation</i>&gt; <br>
*  &lt;<i>negation</i>&gt; ::= &lt;<i>comparison</i>&gt; <br>
*  &lt;<i>negation</i>&gt; ::=	&lt;<i>comparison</i>&gt; <b>NOT</b> &lt;<i>comparison</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <b>=</b> &lt;<i>sum</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <b>&lt;&gt;</b> &lt;<i>sum</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <b>&lt;</b> &lt;<i>sum</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <b>&lt;=</b> &lt;<i>sum</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <b>&gt;</b> &lt;<i>sum</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <b>&gt;=</b> &lt;<i>sum</i>&gt; <br>
*  &lt;<i>comparison</i>&gt; ::= &lt;<i>sum</i>&gt; <b>LIKE</b> &lt;<i>sum</i>&gt; <br>
*  &lt;<i>sum</i>&gt; ::= &lt;<i>product</i>&gt; <br>
*  &lt;<i>sum</i>&gt; ::= &lt;<i>sum</i>&gt;<b>+</b>&lt;<i>product</i>&gt; <br>
*  &lt;<i>sum</i>&gt; ::= &lt;<i>sum</i>&gt;<b>-</b>&lt;<i>product</i>&gt; <br>
*  &lt;<i>product</i>&gt; ::= &lt;<i>power</i>&gt; <br>
*  &lt;<i>product</i>&gt; ::= &lt;<i>product</i>&gt;<b>*</b>&lt;<i>power</i>&gt; <br>
*  &lt;<i>product</i>&gt; ::= &lt;<i>product</i>&gt;<b>/</b>&lt;<i>power</i>&gt; <br>
*  &lt;<i>power</i>&gt; ::= &lt;<i>beast</i>&gt; <br>
*  &lt;<i>beast</i>&gt; ::= &lt;<i>expression</i>&gt; | &lt;<i>term</i>&gt; <br>
*  &lt;<i>term</i>&gt; ::= &lt;<i>identifier</i>&gt;[<b>(</b><i>param-list</i><b>)</b>] (function) <br>
*  &lt;<i>term</i>&gt; ::= &lt;<i>identifier</i>&gt;<b>.</b>&lt;<i>identifier</i>&gt;[<b>(</b><i>param-list</i><b>)</b>] (function as column)<br>
*  &lt;<i>term</i>&gt; ::= &lt;<i>number</i>&gt; <br>
*  &lt;<i>term</i>&gt; ::= &lt;<i>string</i>&gt;<br>
*  &lt;<i>term</i>&gt; ::= <b>-</b>&lt;<i>term</i>&gt;<br>
*  &lt;<i>param-list</i>&gt; ::= &lt;<i>expression</i>&gt; <br>
*  &lt;<i>param-list</i>&gt; ::= &lt;<i>param-list</i>&gt;, &lt;<i>expression</i>&gt; <br>
*/
public class SQLExpression
	implements Expression
{
  // enable debug only if you want to 'spam' stdout.
  public static final boolean DEBUG_MODE = false;

  /** The only classes whose public static methods JCALL may call. */
  private static final List JCALL_CLASSES=
    Arrays.asList(new String[] {"java.lang.Math","com.quatanix.sqld.db.SQLFunctions"});
  
  private Stack						 _operandStack;
  private Stack						 _operatorStack;
  private String					 _as;
  // used in evaluation
  private ValueLookup[] 	 _tbl = null;
  private Hashtable 			 _indexedTables = null;

  // keeps track of all of the columns used
  private Hashtable 			 _usedCols=null;

  // keeps track of all of the columns used in the statement
	// allows function parameter expressions to keep track of which columns 
	// they refer to, so the function may free up space sometimes
  private Hashtable 			 _allUsedCols=new Hashtable();

  /**
	* Creates an SQL Expression evaluator from given operator and operand 
	* stacks.
	*/
  public SQLExpression(Stack operand,Stack operator)
	{
		this._operandStack = operand;
		this._operatorStack = operator;
		this._as = "";
	}  
  
  /**
	* Creates an SQL Expression evaluator from given operator and operand 
	* stacks, and also applies the 'AS' alias (used by the SQL Parser).
	*/
  public SQLExpression(Stack operand,Stack operator,String as)
	{
		this._operandStack=operand;
		this._operatorStack=operator;
		this._as=as;
	}

	/**
	* Returns the alias of this expression.
	*/
	public String as()
	{
		return this._as;
	}
    	
  ///////////////////////////////////////////////////////////////////////

  private Object _lookupValue(Object o)
    throws DBException
  {
    if(o instanceof String)
      { // maybe field name
	String name=(String) o;
	if(name.length()>0 && name.charAt(0)=='\'') {
	  // string const
	  name=name.substring(1,(name.length()-1));
	  return name;
	}
	if(name.equalsIgnoreCase("true")) {
	  return new Boolean(true);
	}
	if(name.equalsIgnoreCase("false")) {
	  return new Boolean(false);
	}
	for(int i=0; i<_tbl.length; i++) 
	  {
	    o=_tbl[i].getValue(name);
	    if(o!=null) 
	      { // found value 
		if(_usedCols!=null) 
		  _usedCols.put(name.toLowerCase(),_tbl[i]);
		_allUsedCols.put(name.toLowerCase(),_tbl[i]);
		return SQLDataTranslator.toData((String) o,
						_tbl[i].getType(name));
	      }
	  }
	// no such column
	return null;
      }
    return o;
  }
    
  /**
	* Generates code to support the functional pneumonic: 
	* OR(&lt;operand1&gt;,&lt;operand2&gt;).
	*/
public void SQLOrExpr() 
    throws DBException
  {
    SQLAndExpr();
    while(_operatorStack.size()>0 && 
	  _operatorStack.peek().toString().compareTo("OR")==0) {
      _operatorStack.pop();
      // an index finds the rows of one side only: 'nuke the index', as NOT does
      for(int i=0; i<_tbl.length; i++)
	if(_tbl[i] instanceof Indexable)
	  ((Indexable) _tbl[i]).doNotIndex();
      
      Object operand2=_lookupValue(_operandStack.pop());		
      SQLAndExpr();
      Object operand1=_lookupValue(_operandStack.pop());
      if(operand1==null || operand2==null) 
	throw new DBException("Execution time error!");
      if(operand1 instanceof Boolean && operand2 instanceof Boolean) {
	_debug("OR("+
	       ((Boolean) operand1).booleanValue()+","+
	       ((Boolean) operand2).booleanValue()+")");
	Object res=new Boolean(((Boolean) operand1).booleanValue() ||
			       ((Boolean) operand2).booleanValue());
	_operandStack.push(res);
      } else 
	throw new DBException("Bad types!");
    }
  }

	/**
	* Generates code to support the functional pneumonic: 
	* AND(&lt;operand1&gt;,&lt;operand2&gt;).
	*/
  public void SQLAndExpr() 
    throws DBException
  {
    SQLNotExpr();
    while(_operatorStack.size()>0 && 
	  _operatorStack.peek().toString().compareTo("AND")==0) {
      _operatorStack.pop();
      
      Object operand2=_lookupValue(_operandStack.pop());
      
      SQLNotExpr();
      
      Object operand1=_lookupValue(_operandStack.pop());
      if(operand1==null || operand2==null)
	throw new DBException("Execution time error!");
      if(operand1 instanceof Boolean && operand2 instanceof Boolean) { 
	_debug("AND("+
	       ((Boolean) operand1).booleanValue()+","+
	       ((Boolean) operand2).booleanValue()+")");
	
	Object res=new Boolean(((Boolean) operand1).booleanValue() &&
			       ((Boolean) operand2).booleanValue());
	_operandStack.push(res);
      } else
	throw new DBException("Bad types!");
    }
  }

	/**
	* Generates code to support the functional pneumonic: 
	* NOT(&lt;operand&gt;).
	*/
  public void SQLNotExpr() 
    throws DBException
  {
    _indexedTables=new Hashtable();

    SQLCompareExpr();
    if(_operatorStack.size()>0 && 
       _operatorStack.peek().toString().compareTo("NOT")==0)
      { 
	// here, 'nuke the index' (stop using it)!
	Enumeration e=_indexedTables.elements();
	while(e.hasMoreElements()) {
	  Indexable index=(Indexable) e.nextElement();
	  index.doNotIndex();
	}

	_operatorStack.pop();
	
	Object operand1=_lookupValue(_operandStack.pop());
	if(operand1==null) 
	  throw new DBException("Execution time error!");
	if(operand1 instanceof Boolean) { 
	  _debug("NOT("+operand1.toString()+")");
	  
	  Object res=new Boolean(! ((Boolean) operand1).booleanValue());
	  _operandStack.push(res);
	} else 
	  throw new DBException("Bad types!");
      }
  }
  
  ///////////////////////////////////////////////////////////////////////  

  /**
	* Compares two string values to see if one fits a pattern (with optional wildcards).
	*param value The value to be compared to the pattern.
	*param pattern The pattern, which should contain SQL wildcard expressions % and _.
	*/
  public static boolean like(String value,String pattern)
  {
    // special case
    if((value.compareTo("")==0) && (pattern.compareTo("")!=0) &&
       (pattern.compareTo("%")!=0))
      return false;
    
    int i;
    int j=0;

    int n=0;
    for(i=0; i<value.length(); i++) 
      { // now, examine value's char's
	char ch0=value.charAt(i); // this much is easy
	
	if(j>=pattern.length()) 
	  { // past end.
	    return false;
	  }

	char ch1=pattern.charAt(j);
	char ch2;
	if((j+1)<pattern.length()) 
	  ch2=pattern.charAt(j+1);
	else
	  ch2=(char) 0;
	// parse pattern string 
	if(ch1=='\\' && ch2=='_') 
	  { // match to '_' char
	    if(ch0!='_')
	      return false;
	    j+=2;
	  } else if(ch1=='_') { 
	    // match to any char
	    j++;
	  } else if(ch1=='\\' && ch2=='%') {
	    // match to '%' char
	    if(ch0!='%')
	      return false;
	    j+=2;
	  } else if(ch1=='\\' && ch2=='\\') {
	    // match to '\' char
	    if(ch0!='\\')
	      return false;
	    j+=2;
	  } 
	else if(ch1=='%' && ch2!='%')
	  { // match to any combination
	    String sub=null;
	    if((j+1)>=pattern.length())
	      // '%' at end -- always match
	      return true;

	    int k=-1;
	    int nextPercent,next1;
	    do
	      {
		k++;
		nextPercent=pattern.indexOf("%",j+k+1);
		next1=pattern.indexOf("_",j+k+1);
		if((nextPercent<0) && (next1<0))
		  {
		    sub=pattern.substring(j+1);
		    break;
		  }
	      }
	    // search on while the nearer of the two is escaped
	    while(((nextPercent-1)>=0 && (next1<0 || nextPercent<next1) &&
		   pattern.charAt(nextPercent-1)=='\\') ||
		  ((next1-1)>=0 && (nextPercent<0 || next1<nextPercent) &&
		   pattern.charAt(next1-1)=='\\'));
	    if(nextPercent>=0 && next1>=0) 
	      { // xxx%yyyy_zzz
		if(nextPercent < next1)
		  sub=pattern.substring(j+1,nextPercent);
		else
		  sub=pattern.substring(j+1,next1);
	      } else if(next1>=0) { // xxx_yyy
		sub=pattern.substring(j+1,next1);
	      } else if(nextPercent>=0) { // xxx%
		sub=pattern.substring(j+1,nextPercent);
	      }
	    
	    n=sub.length(); // to pick up
	    StringBuffer buf=new StringBuffer();
	    for(k=0; k<sub.length(); k++)
	      {
		char c=sub.charAt(k);
		if(c=='\\')
		  {
		    if((k+1)<sub.length())
		      {
			k++;
			c=sub.charAt(k);
			buf.append(c);
		      }
		  } 
		else
		  {
		    buf.append(c);
		  }
	      }
	    sub=buf.toString();
	    // try each place sub occurs, matching the rest of the pattern after it
	    boolean found=false;
	    for(k=i; k<value.length(); k++)
	      {
		if(value.regionMatches(k,sub,0,sub.length()) &&
		   like(value.substring(k+sub.length()),pattern.substring(j+n+1)))
		  {
		    found=true;
		    break;
		  }
	      }
	    return found;
	  } else{
	    if(ch0!=ch1)
	      return false;
	    j++;
	  }

	if((i+1)>=value.length() && j<pattern.length()) { // maybe done
	  if(pattern.charAt(j)=='%' && (j==pattern.length()-1)) {
	    return true; // last char %
	  } else {
	    return false;
	  }
	}
      }
    
    return true;
  }

  
  // this method's purpose is to provide a common interface
  // for attempting to index anything.
  private void _doIndex(String name,Object value)
    throws DBException
  {
    for(int i=0; i<_tbl.length; i++) 
      {
	Object o=_tbl[i].getValue(name);
	if(o!=null) 
	  { // found value 
	    if(_tbl[i] instanceof Indexable) 
	      { // indexable return true if it worked
		if(((Indexable) _tbl[i]).index(name,value))
		  // and then remember to throw out the index
		  _indexedTables.put(name.toLowerCase(),_tbl[i]);
	      }
	    break;
	  }
      }
  }

  // used to determine if two column names refer to the same col
  private boolean _sameColumnName(String col1,String col2)
  {
    int i=col1.indexOf('.');
    String tbl1="";
    if(i>=0) 
      {
	tbl1=col1.substring(0,i);
	col1=col1.substring(i+1);
      }
    i=col2.indexOf('.');
    String tbl2="";
    if(i>=0) 
      {
	tbl2=col2.substring(0,i);
	col2=col2.substring(i+1);
      }
    // since table names can be aliased..
    if( (tbl1.equalsIgnoreCase(tbl2)) &&  
	(col1.equalsIgnoreCase(col2)) )
      return true;
    return false;
  }
  
  private void _doIndexIntersection(String col1,Object val1,
				    String col2,Object val2)
    throws DBException
  {
    // there are four possibilities:
    // 1) col1 indexed
    // 2) col2 indexed
    // 3) both indexed
    // 4) neither indexed
    
    Indexable index1=null;
    Indexable index2=null;
    for(int i=0; i<_tbl.length; i++) 
      {
	Object o=_tbl[i].getValue(col1);
	if(o!=null) 
	  { // found value 
	    // indexable?
	    if(_tbl[i] instanceof Indexable)
	      {
		index1=(Indexable) _tbl[i];
	      }
	  }
	o=_tbl[i].getValue(col2);
	if(o!=null) 
	  { // found value 
	    // indexable?
	    if(_tbl[i] instanceof Indexable)
	      {
		index2=(Indexable) _tbl[i];
	      }
	  }
	if(index1!=null && index2!=null)
	  break;
      }
    if(index1!=null && index2==null) 
      {
	// only col1 is indexed
	if(index1.index(col1,val2)) 
	  _indexedTables.put(col1.toLowerCase(),index1);
      } 
    else if(index1==null && index2!=null) 
      {
	// only col2 is indexed
	if(index2.index(col2,val1)) 
	  _indexedTables.put(col2.toLowerCase(),index2);
      } 
    else if(index1!=null && index2!=null) 
      {
	// if table name aliased, do not index
	if(_sameColumnName(col1,col2)) {
	  return; // leave both alone
	}
	// both are indexed
	if((index1 instanceof Curser) &&
	   (index2 instanceof Curser)) {
	  // choose the best one
	  Curser c1=(Curser) index1;
	  Curser c2=(Curser) index2;
	  if(c1.recCount()>c2.recCount()) {
	    if(index1.index(col1,val2)) 
	      {
		_indexedTables.put(col1.toLowerCase(),index1);
		index2.doNotIndex();
	      }
	  } else {
	    if(index2.index(col2,val1)) 
	      {
		_indexedTables.put(col2.toLowerCase(),index2);
		index1.doNotIndex();
	      }
	  }
	}
	else
	  {
	    if(index2.index(col2,val1)) 
	      {
		_indexedTables.put(col2.toLowerCase(),index2);
		index1.doNotIndex();
	      }
	  }
      }    
  }

  ///////////////////////////////////////////////////////////////////////
  private void _checkUsedCols(Hashtable used)
  {
    // check to see if anything else has already been indexed 
    // on these columns.
    Enumeration elements=used.elements();
    while(elements.hasMoreElements())
      {
	ValueLookup v1=(ValueLookup) elements.nextElement();
	Enumeration elements2=_indexedTables.elements();
	while(elements2.hasMoreElements())
	  {
	    ValueLookup v2=(ValueLookup) elements2.nextElement();
	    if(v1==v2)
	      {
		// a little too indexed, when two columns from same 
		// table are compared to each other.
		((Indexable) v2).doNotIndex();
	      }
	  }
      }
  }

  private void _checkIndex(Object op1,Object operand1,
			   Object op2,Object operand2,
			   String op,
			   Hashtable left,Hashtable right)
    throws DBException
  {
    // lets try to index:
    // CASE 1:  (table_name.col_name) = <expr>   
    // CASE 2:  <expr> = (table_name.col_name)
    
    String s1=null;
    String s2=null;
    // when creating indices, I just want to check for call to column
    boolean op1Flag=false;
    boolean op2Flag=false;
    if(op1 instanceof String) 
      { // an expression can consist of just one sql token
	s1=(String) op1;
	if( (s1.length()>0) &&
	    (s1.charAt(0)!='\'') ) 
	  { // a column name
	    op1Flag=true;
	  }
      }
    if(op2 instanceof String) 
      { // an expression can consist of just one sql token
	s2=(String) op2;
	if( (s2.length()>0) &&
	    (s2.charAt(0)!='\'') ) 
	  { // a column name
	    op2Flag=true;
	  }
      }
    
    if( op1Flag && !op2Flag ) 
      { // case 1
	if(op.compareTo("=")==0) 
	  // index!
	  _doIndex(s1,operand2);
	
	_checkUsedCols(right);
      } 
    else if(!op1Flag && op2Flag) 
      { // case 2
	if(op.compareTo("=")==0) 
	  // index!
	  _doIndex(s2,operand1);

	_checkUsedCols(left);
      }
    else if(op1Flag && op2Flag) 
      {
	if(op.compareTo("=")==0) 
	  { // index intersection -- figure out which one to index
	    _doIndexIntersection(s1,operand1,s2,operand2);
	  }
      } else {
	// no indices here, but still have to kill used indices
	_checkUsedCols(right);
	_checkUsedCols(left);
      }
  }
  
  /**
	* Generates code to support the functional pneumonic (for binary comparison 
	* operators which include =, &ltgt, &lt, &lt, &gt;, &gt;, and like).
	*/
  public void SQLCompareExpr() 
    throws DBException
  {
    _usedCols=new Hashtable();    
    SQLSumExpr(); // may index here, if only column...
    Hashtable right=_usedCols;
    _usedCols=null;

    String op;
    Object operand2;
    if(_operatorStack.size()>0 && 
       _operatorStack.peek().toString().compareTo("LIKE")==0) 
      {
	_operatorStack.pop();
	Object op2=_operandStack.pop();
	operand2=_lookupValue(op2);
	
	_usedCols=new Hashtable();
	SQLSumExpr(); // may index here, if only column...
	Hashtable left=_usedCols;
	_usedCols=null;

	Object op1=_operandStack.pop();
	Object operand1=_lookupValue(op1);
	if(operand1==null || operand2==null) 
	  throw new DBException("Execution time error!");
	
	if(operand1 instanceof String && operand2 instanceof String) {
	  // LIKE never indexes, but used indices still have to be killed
	  _checkIndex(op1,operand1,op2,operand2,"LIKE",left,right);
	  
	  _debug("LIKE('"+
		 operand1.toString()+"','"+operand2.toString()+"')");
	  
	  Object res=new Boolean(like(((String) operand1).toLowerCase(),
				      ((String) operand2).toLowerCase()));
	  _operandStack.push(res);
	} else
	  throw new DBException("Bad types!");
      } else {
	if( (op=SQLCompareOp())!=null) {
	  _operatorStack.pop();
	  Object op2=_operandStack.pop();
	  operand2=_lookupValue(op2);
	  
	  _usedCols=new Hashtable();
	  SQLSumExpr(); // may index here, if only column...
	  Hashtable left=_usedCols;
	  _usedCols=null;

	  
	  Object op1=_operandStack.pop();
	  Object operand1=_lookupValue(op1);
	  if(operand1==null || operand2==null) 
	    throw new DBException("Execution time error!");
	  
	  if(operand1.getClass()!=operand2.getClass()) 
	    throw new DBException("Data types must match to compare!");
	  
	  if(operand1 instanceof Comparable &&
	     operand2 instanceof Comparable) 
	    { // try to index
	      _checkIndex(op1,operand1,op2,operand2,op,left,right);
	      
	      Object res;
	      // but not on strings...
	      if(operand1 instanceof String)
		operand1=((String) operand1).toLowerCase();
	      if(operand2 instanceof String)
		operand2=((String) operand2).toLowerCase();
	      
	      _debug("COMPARE("+op+","+operand1.toString()+","+
		     operand2.toString()+")");
	      if(op.compareTo("=")==0)
		res=new Boolean(((Comparable) operand1).compareTo(operand2)==0);
	      else if(op.compareTo("<>")==0)
		res=new Boolean(((Comparable) operand1).compareTo(operand2)!=0);
	      else if(op.compareTo("<")==0)
		res=new Boolean(((Comparable) operand1).compareTo(operand2)<0);
	      else if(op.compareTo("<=")==0)
		res=new Boolean(((Comparable) operand1).compareTo(operand2)<=0);
	      else if(op.compareTo(">")==0)
		res=new Boolean(((Comparable) operand1).compareTo(operand2)>0);
	      else if(op.compareTo(">=")==0)
		res=new Boolean(((Comparable) operand1).compareTo(operand2)>=0);
	      
	      else
		throw new DBException("Bad compare operator!");
	      _operandStack.push(res);
	    } else if(operand1 instanceof Boolean && 
		      operand2 instanceof Boolean) { // booleans may be compared
	      
	      _checkIndex(op1,operand1,op2,operand2,op,left,right);

	      Object res;
	      _debug("COMPARE("+op+","+operand1.toString()+","+
		     operand2.toString()+")");
	    if(op.compareTo("=")==0)
	      res=new Boolean(operand1.equals(operand2));
	    else if(op.compareTo("<>")==0)
	      res=new Boolean(!operand1.equals(operand2));
	    else
	      throw new DBException("Bad compare operator!");
	    _operandStack.push(res);
	  } else
	    throw new DBException("Bad types!");
	  
	}
      }
  }
      
  /**
	* For identifying a binary comparison operator, so it may be evaluated.
	*/
  public String SQLCompareOp()
  {
    if(_operatorStack.size()<=0) 
      return null;
    String top=_operatorStack.peek().toString();
    if(top.compareTo("=")==0 ||
       top.compareTo("<>")==0 ||
       top.compareTo(">")==0 ||
       top.compareTo(">=")==0 ||
       top.compareTo("<")==0 ||
       top.compareTo("<=")==0) 
      {
	return top;
      }
    return null;
  }  
  
  // This is a easy place to switch between debug modes.
  private void _debug(String msg) { 
    if(DEBUG_MODE)
      System.out.println(msg);
  }



	/**
	* Generates code to support functional pneumonics: 
	* ADD(&lt;operand1&gt;,&lt;operand2&gt;), and SUB(&lt;operand1&gt;,&lt;operand2&gt;).
	*/
  public void SQLSumExpr() 
    throws DBException
  {
    SQLProductExpr();
    while(true) 
      {
	if(_operatorStack.size()>0 && 
	   _operatorStack.peek().toString().compareTo("+")==0) {
	  _operatorStack.pop();

	  Object operand2=_lookupValue(_operandStack.pop());
	  SQLProductExpr();
	  Object operand1=_lookupValue(_operandStack.pop());
	  if(operand1==null || operand2==null) 
	    throw new DBException("Execution time error!");
	  
	  if(operand1 instanceof Integer && operand2 instanceof Integer) {
	    _debug("ADD("+
		   ((Integer) operand1).intValue()+","+
		   ((Integer) operand2).intValue()+")");
	    
	    Object res=new Integer(((Integer) operand1).intValue() + 
				   ((Integer) operand2).intValue());
	    _operandStack.push(res);
	  } else if(operand1 instanceof Double && operand2 instanceof Double) {
	    _debug("ADD("+
		   ((Double) operand1).doubleValue()+","+
		   ((Double) operand2).doubleValue()+")");
	    
	    Object res=new Double(((Double) operand1).doubleValue() + 
				  ((Double) operand2).doubleValue());
	    _operandStack.push(res);
	  } else
	    throw new DBException("Bad types!");
	} else if(_operatorStack.size()>0 && 
		  _operatorStack.peek().toString().compareTo("-")==0) {
	  _operatorStack.pop();
	  
	  Object operand2=_lookupValue(_operandStack.pop());
	  SQLProductExpr();
	  Object operand1=_lookupValue(_operandStack.pop());
	  if(operand1==null || operand2==null) 
	    throw new DBException("Execution time error!");
	  
	  if(operand1 instanceof Integer && operand2 instanceof Integer) {
	    _debug("SUB("+
		   ((Integer) operand1).intValue()+","+
		   ((Integer) operand2).intValue()+")");
	    
	    Object res=new Integer(((Integer) operand1).intValue() - 
				   ((Integer) operand2).intValue());
	    _operandStack.push(res);
	  } else if(operand1 instanceof Double && operand2 instanceof Double) {
	    _debug("SUB("+
		   ((Double) operand1).doubleValue()+","+
		   ((Double) operand2).doubleValue()+")");
	    
	    Object res=new Double(((Double) operand1).doubleValue() - 
				  ((Double) operand2).doubleValue());
	    _operandStack.push(res);
	  } else
	    throw new DBException("Bad types!");
	} else
	  break; // done
      }
  }


	/**
	* Generates code to support functional pneumonics: 
	* MUL(&lt;operand1&gt;,&lt;operand2&gt;), and DIV(&lt;operand1&gt;,&lt;operand2&gt;).
	*/
  public void SQLProductExpr() 
    throws DBException
  {
    SQLUnaryExpr();
    while(true) 
      {
	if(_operatorStack.size()>0 && 
	   _operatorStack.peek().toString().compareTo("*")==0) {
	  _operatorStack.pop();
	  
	  Object operand2=_lookupValue(_operandStack.pop());
	  SQLUnaryExpr();
	  
	  Object operand1=_lookupValue(_operandStack.pop());
	  if(operand1==null || operand2==null)
	    throw new DBException("Execution time error!");
	  
	  if(operand1 instanceof Integer && operand2 instanceof Integer) {
	    _debug("MUL("+
		   ((Integer) operand1).intValue()+","+
		   ((Integer) operand2).intValue()+")");
	    
	    Object res=new Integer(((Integer) operand1).intValue() * 
				   ((Integer) operand2).intValue());
	    _operandStack.push(res);
	  } else if(operand1 instanceof Double && operand2 instanceof Double) {
	    _debug("MUL("+
		   ((Double) operand1).doubleValue()+","+
		   ((Double) operand2).doubleValue()+")");
	    
	    Object res=new Double(((Double) operand1).doubleValue() * 
				  ((Double) operand2).doubleValue());
	    _operandStack.push(res);
	  } else
	    throw new DBException("Bad types!");
	} else if(_operatorStack.size()>0 && 
		  _operatorStack.peek().toString().compareTo("/")==0) {
	  _operatorStack.pop();
	  
	  Object operand2=_lookupValue(_operandStack.pop());
	  SQLUnaryExpr();
	  Object operand1=_lookupValue(_operandStack.pop());
	  if(operand1==null || operand2==null) 
	    throw new DBException("Execution time error!");
	  
	  if(operand1 instanceof Integer && operand2 instanceof Integer) {
	    _debug("DIV("+
		   ((Integer) operand1).intValue()+","+
		   ((Integer) operand2).intValue()+")");
	    
	    Object res=new Integer(((Integer) operand1).intValue() / 
				   ((Integer) operand2).intValue());
	    _operandStack.push(res);
	  } else if(operand1 instanceof Double && operand2 instanceof Double) {
	    _debug("DIV("+
		   ((Double) operand1).doubleValue()+","+
		   ((Double) operand2).doubleValue()+")");
	    
	    Object res=new Double(((Double) operand1).doubleValue() / 
				  ((Double) operand2).doubleValue());
	    _operandStack.push(res);
	  } else
	    throw new DBException("Bad types!");
	} else
	  return; // done
      }
  }
  

	/**
	* Generates code to support functional pneumonics: 
	* UADD(&lt;operand&gt;), and USUB(&lt;operand&gt;).
	*/
  public void SQLUnaryExpr() 
    throws DBException
  {
    if(_operatorStack.size()>0 && _operatorStack.peek().toString().compareTo("u+")==0) {
      _operatorStack.pop();
      SQLTerm();
      Object operand1=_lookupValue(_operandStack.pop());
      
      _debug("UADD("+operand1.toString()+")");

      Object res;
      if(operand1 instanceof Integer) {
	res=new Integer(((Integer) operand1).intValue());
	_operandStack.push(res);
      } else if(operand1 instanceof Double) {
	res=new Double(((Double) operand1).doubleValue());
	_operandStack.push(res);
      } else
	throw new DBException("Bad types!");
    } else if(_operatorStack.size()>0 && 
	      _operatorStack.peek().toString().compareTo("u-")==0) {
      _operatorStack.pop();
      SQLTerm();
      Object operand1=_lookupValue(_operandStack.pop());

      _debug("USUB("+operand1.toString()+")");
      
      Object res;
      if(operand1 instanceof Integer) {
	res=new Integer(-((Integer) operand1).intValue());
	_operandStack.push(res);
      } else if(operand1 instanceof Double) {
	res=new Double(-((Double) operand1).doubleValue());
	_operandStack.push(res);
      } else
	throw new DBException("Bad types!");
    }
    else
      SQLTerm();
  }

  // for function parameter matching
  private boolean _matchClass(Class c1,Class c2)
  {
	if(c1==null || c2==null)
	  return false;
	if(c1.getName().compareTo(c2.getName())==0)
	  return true;
	if(c1.isPrimitive()) 
	  {
		if(c1.getName().compareTo("int")==0) 
		  {
			if(c2.getName().compareTo("java.lang.Integer")==0)
			  return true;
		  }
		else if(c1.getName().compareTo("double")==0) 
		  {
			if(c2.getName().compareTo("java.lang.Double")==0)
			  return true;
		  }
		return false;
	  }
	else
	  return _matchClass(c1,c2.getSuperclass());
  }

  private boolean _paramMatch(Class[] a1,Class[] a2)
  {
	boolean match=true;
	if(a1.length==a2.length) 
	  {
		for(int i=0; i<a1.length; i++)
		  {
			if(!_matchClass(a1[i],a2[i]))
			  {
				match=false;
				break;
			  }
		  }
	  } else match=false;
	return match;
  }

	/**
	* Generates code to support the following pneumonics: 
	* JCALL(&lt;class-name&gt;,&lt;method-name&gt;,&lt;parameters&gt;).
	* The JCALL function allows access to application methods, either by
	* providing a dynamic method name or class name (evaluated at execution time),
	* and with unlimited number of parameters.
	* The class must be one of JCALL_CLASSES; any other is refused before it is loaded.
	* Example: JCALL(compiled.classname,'simpleMethod',arg1,arg2).
	*/
  public void SQLTerm()
    throws DBException
  {

    if(_operatorStack.size()>0 &&
       _operatorStack.peek().toString().compareTo(")")==0) 
      {
		// probably expression
		_operatorStack.pop();
		
		// I want to make sure that I disconnect expression 
		// from other columns.

		Hashtable used=_usedCols;
		_usedCols=null;

		// do not bother with indexation here
		Hashtable total=_allUsedCols;
		
		// for every expression, begin new 'used' hashtable	
		_allUsedCols=new Hashtable();

		SQLOrExpr();

		// now, reconnect old 'used' hashtable
		_usedCols=used;

		// and add any columns found in this expression
		Enumeration e=_allUsedCols.keys();
		while(e.hasMoreElements()) 
		  {
			Object key=e.nextElement();
			Object data=_allUsedCols.get(key);
			total.put(key,data);
			_usedCols.put(key,data);
		  }
		
		// now, reconnect old 'used' hashtable
		_allUsedCols=total;

		if(_operatorStack.size()>0 && 
	   _operatorStack.peek().toString().compareTo("(")==0) {
	  _operatorStack.pop();
	  return; // ok!
	} else
	  throw new DBException("Expected (");
      }
    else if(_operatorStack.size()>0 &&
	    _operatorStack.peek().toString().equalsIgnoreCase("JCALL"))
      {
	_operatorStack.pop();
	
	LinkedList argList=(LinkedList) _operandStack.pop();
	if(argList.size()<2)
	  throw new DBException("JCALL: bad parameters!");
	// first argument to JCALL should be class name
	Expression expr=(Expression) argList.get(0);
	
	String clazz=(String) expr.eval(_tbl);
	if(!JCALL_CLASSES.contains(clazz))
	  throw new DBException("JCALL: class "+clazz+" may not be called!");
	// second argument to JCALL should be method name
	expr=(Expression) argList.get(1);

	String method=(String) expr.eval(_tbl);
	
	Iterator it;
	
	it=argList.iterator();
	// forget about first arg
	it.next();
	// forget about second arg
	it.next();
	// convert rest of SQL Expressions into actual args
	LinkedList actualArgList=new LinkedList();
	while(it.hasNext()) 
	  {
	    SQLExpression sqlExpr=(SQLExpression) it.next();
	    actualArgList.add(sqlExpr.eval(_tbl));
	    // carry the argument's columns and indices over to this expression
	    Enumeration e=sqlExpr._allUsedCols.keys();
	    while(e.hasMoreElements()) 
	      {
		Object key=e.nextElement();
		Object data=sqlExpr._allUsedCols.get(key);
		_usedCols.put(key,data);
		_allUsedCols.put(key,data);
	      }
	    if(sqlExpr._indexedTables!=null) 
	      {
		e=sqlExpr._indexedTables.keys();
		while(e.hasMoreElements()) 
		  {
		    Object key=e.nextElement();
		    Object data=sqlExpr._indexedTables.get(key);
		    _indexedTables.put(key,data);
		  }
	      }
	  }
	// now, transform into misurable array of objects
	// NOTE:  must make sure all parameters are appropriate fields
	// for given method...
	Object[] argArray=new Object[actualArgList.size()];
	it=actualArgList.iterator();
	for(int i=0; i<argArray.length; i++)
	  {
	    argArray[i]=it.next();
	  }
	try 
	  {
	    Class cls=Class.forName(clazz);
	    
	    // first, figure out which method		    
	    Class[] params=new Class[argArray.length];
	    for(int i=0; i<argArray.length; i++)
	      {
		params[i]=argArray[i].getClass();
	      }
	    
	    Method[] mArray=cls.getMethods();
	    Method m=null;
	    for(int i=0; i<mArray.length; i++)
	      {
		// find matching method name
		if(mArray[i].getName().compareTo(method)==0)
		  {
		    if(_paramMatch(mArray[i].getParameterTypes(),params)) 
		      {
			m=mArray[i];
			break;
		      }
		  }
	      }
	    
	    if(m!=null) 
	      {
		// call this method statically!
		Object ret=m.invoke(null,argArray);
		if(ret!=null)
		  {
		    // heres the tricky part.
		    if(ret instanceof String)
		      ret="'"+ret+"'"; // wrap it up!				
		    _operandStack.push(ret);
		  } 
		else
		  {
		    _operandStack.push("''");
		  }
	      }
	    else
	      throw new DBException("JCALL: no such method!");
	  }
	catch(Throwable e)
	  {
	    // Give 'em the old printStackTrace
	    e.printStackTrace();
	    throw new DBException("JCALL: error attementing to invoke "+
				  clazz+"."+method);
	  }
      }
  }
    
  private void _debugStack()
  {
  }
    
  /**
	* This is the routine which actually evaluates the expressions,
	* using special value lookup classes and classes:
	*<ul>
	* <li>{@link ValueLookup}
	* <li>{@link Indexable}
	* <li>{@link Curser}
	*</ul>
	*/
  public Object eval(ValueLookup[] tbl)
    throws DBException
  {
    _tbl=tbl;
    
    // first evaluate into ONE operand or token
    if(_operandStack.size()==1 && _operatorStack.size()==0) { 
      Object res=_operandStack.peek();
      if(_as.compareTo("")==0) {
	_as=res.toString();
	if(_as.length()>0 && _as.charAt(0)=='\'') 
	  _as=_as.substring(1,_as.length()-1);
      }
      return _lookupValue(res);
    }
    Stack operandStack=(Stack) _operandStack.clone();
    Stack operatorStack=(Stack) _operatorStack.clone();
    _debugStack();
    SQLOrExpr();
    _debugStack();
    Object res=_operandStack.pop();

    _operandStack=operandStack;
    _operatorStack=operatorStack;
    
    return _lookupValue(res);
  }
}
