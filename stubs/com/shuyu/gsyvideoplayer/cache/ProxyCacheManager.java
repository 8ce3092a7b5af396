// Stand-in for GSYVideoPlayer's ProxyCacheManager (caching through a local proxy): a name to choose
// in CacheFactory; nothing is cached here.
package com.shuyu.gsyvideoplayer.cache;

public class ProxyCacheManager {
}
