package com.midavel.android.lists;

import com.midavel.android.cache.CacheManager;

import java.io.IOException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads list JSON from a URL through the HTTP cache. With useCache, rows kept from an earlier
 * load are emitted first, then the fresh rows; every fresh load is kept for the next time.
 */
public class UrlJsonListDataSource {
    public UrlJsonListDataSource(JsonListSettings settings) {
    }

    public Observable<ListData> retrieve(String url, boolean useCache) {
        return Observable.<ListData>create(subscriber -> {
            try {
                if (useCache) {
                    String cached = CacheManager.getMemDiskStorage().get(url, String.class);
                    if (cached != null)
                        subscriber.onNext(JsonListDataParser.parse(cached));
                }
                String fresh = CacheManager.getHttpStorage().get(url, String.class);
                if (fresh == null)
                    throw new IOException("no list data from " + url);
                ListData data = JsonListDataParser.parse(fresh);
                CacheManager.getMemDiskStorage().put(url, fresh);
                subscriber.onNext(data);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
