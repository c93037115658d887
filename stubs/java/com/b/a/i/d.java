// Stand-in for the OneDrive SDK's IHttpProvider; the folder drive is reached without HTTP.
package com.b.a.i;

public class d {
}
