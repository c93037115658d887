// Stand-in for the counting library's configuration file stamp, read from a configuration file's JSON.
package com.evsaro.countinglib;

import com.google.api.client.util.Key;

public class FileTimestampData {
    @Key
    public String timestamp;
    @Key
    public String isDefault;
}
