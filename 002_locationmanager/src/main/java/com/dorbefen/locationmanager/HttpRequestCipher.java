package com.dorbefen.locationmanager;

// The string decoder under the name some files use.
class HttpRequestCipher extends HttpRequest$HttpRequest {
}
