<html><body><p><?php echo "Hello from PHP " . phpversion(); ?></p></body></html>
