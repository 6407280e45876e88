/*
 * Upload outcome, where a code of 0 and a null body mean no response.
 */
package com.rentetor.apozept.Controllers;

public class HttpHelperUploadFileResult {
public int responseCode = 0;
public String result = null;
}
