// Stand-in for the NoHttp library (not served by the registries): names the folder for the HTTP
// disk cache (OkHttpNetworkExecutor keeps an OkHttp cache there).
package com.yanzhenjie.nohttp.cache;

import java.io.File;

public class DiskCacheStore {
    private final File directory;

    public DiskCacheStore(String path) {
        directory = new File(path);
    }

    public File getDirectory() {
        return directory;
    }
}
