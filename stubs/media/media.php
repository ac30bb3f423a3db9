<?php
// Stand-in for the game's media server, not the real one. Run it with PHP's built-in server:
//   php -S 127.0.0.1:4538 -t stubs
// A POST to /media/media.php with the multipart field "file" stores the file as
// uploads/<yyyyMMdd>/<its file name> beside this script and answers 200 with "<yyyyMMdd>/", the
// sub path the client puts between the download URL path and the file name. A request with no
// file gets 400. Downloads of /media/uploads/<sub>/<name> are the built-in server's static files.
$file = $_FILES['file'] ?? null;
if ($_SERVER['REQUEST_METHOD'] !== 'POST' || $file === null || $file['error'] !== UPLOAD_ERR_OK) {
	http_response_code(400);
	exit("no file\n");
}
$sub = date('Ymd') . '/';
$dir = __DIR__ . '/uploads/' . $sub;
if (!is_dir($dir)) {
	mkdir($dir, 0777, true);
}
if (!move_uploaded_file($file['tmp_name'], $dir . basename($file['name']))) {
	http_response_code(500);
	exit("not stored\n");
}
echo $sub;
