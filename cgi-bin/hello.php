<html><body><p><?php echo "Hello " . htmlspecialchars($_GET["name"] ?? "") . " by " . ($_SERVER["REQUEST_METHOD"] ?? "") . " from PHP " . phpversion(); ?></p></body></html>
