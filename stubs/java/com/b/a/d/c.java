// Stand-in for the OneDrive SDK's Folder facet: an item that has one is a folder.
package com.b.a.d;

public class c {
}
