{"uploaded": true}
