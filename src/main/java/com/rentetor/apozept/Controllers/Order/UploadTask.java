/*
 * Package-private holder for an upload's token, URL and image string.
 */
package com.rentetor.apozept.Controllers.Order;

class UploadTask {
    String uploadToken;
    String uploadUrl;
    String uploadImage;
}
