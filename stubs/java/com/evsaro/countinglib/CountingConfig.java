// Stand-in for the counting library's configuration header, read from a configuration file's JSON.
package com.evsaro.countinglib;

import com.google.api.client.util.Key;

public class CountingConfig {
    @Key
    public String version;
    @Key
    public String thumbnail;
}
