/*
 * Builds media data sources for ExoPlayer that read through one shared on-disk cache and fall back
 * to the network. The constructor makes a single SimpleCache under the app cache directory,
 * bounded by a least-recently-used evictor, plus an HTTP source factory that sends a Basic
 * Authorization header on every request. Each createDataSource call wraps a fresh upstream source
 * in a CacheDataSource that shares that same cache, writes fetched bytes back through a
 * CacheDataSink, and reads cached bytes from files.
 */
package com.belsaro.synthesis.data;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.belsaro.synthesis.R;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.APIClient;

import java.io.File;

public class CacheDataSourceFactory implements DataSource.Factory {
    private final SimpleCache cache;
    private final long fragmentSize;
    private final DefaultDataSourceFactory upstreamFactory;

    /**
     * maxCacheSize caps the total bytes the evictor keeps, and maxFileSize becomes the size at
     * which cached data is split into separate files.
     */
    public CacheDataSourceFactory(SynthesisApplication parent, long maxCacheSize,
						long maxFileSize) {
        String userAgent = Util.getUserAgent(parent, parent.getString(R.string.app_name));
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Build the cache data sources.
		this.fragmentSize = maxFileSize;

        // The username and password are read once here, so every source this factory creates keeps
        // sending the header built at construction.
        HttpDataSource.BaseFactory _upstreamFactory = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
		_upstreamFactory.getDefaultRequestProperties().set("Authorization",
                APIClient.buildBasicAuth(parent.username, parent.password));
		// The DefaultDataSourceFactory wraps the authenticated HTTP factory so upstream reads can
		// use the same bandwidth meter.
		this.upstreamFactory = new DefaultDataSourceFactory(parent, bandwidthMeter, _upstreamFactory);

        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
		this.cache = new SimpleCache(new File(parent.getCacheDir(), "media"), evictor);
	}

	/**
	 * Block-on-cache makes a reader wait while the cache is locked by another reader or writer,
	 * and ignore-cache-on-error sends reads straight upstream after a cache error. No event
	 * listener is registered.
	 */
	@Override
	public DataSource createDataSource() {
		return new CacheDataSource(cache,
				upstreamFactory.createDataSource(), new FileDataSource(),
				new CacheDataSink(cache, fragmentSize), CacheDataSource.FLAG_BLOCK_ON_CACHE
				| CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
	}
}
