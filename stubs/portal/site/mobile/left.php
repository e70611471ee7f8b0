<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Menu</title></head>
<body><ul><li><a href="/mobile/">Live feed</a></li></ul></body></html>
