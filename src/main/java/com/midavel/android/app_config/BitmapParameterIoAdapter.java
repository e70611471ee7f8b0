package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.android.R;
import com.midavel.android.net.NetUtils;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.numbers.Numbers;

import static com.midavel.android.cache.CacheManager.getDiskStorage;
import static com.midavel.android.cache.CacheManager.getHttpStorage;
import static com.midavel.android.cache.CacheManager.getMemoryStorage;
import static com.midavel.tools.functional.Fn.ifSome;
import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Predicates.not;

class BitmapParameterIoAdapter implements ParameterIoAdapter {

    private final Context context;

    public BitmapParameterIoAdapter(Context context) {this.context = context;}


    @Override
    public Bitmap read(final Parameter parameter) {
        // The memory cache is keyed by the raw parameter value, so a URL and a resource name share
        // one key space; a miss resolves the bitmap and caches it when found, but not the default
        // drawable that stands in for a missing one.
        return option(getMemoryStorage().get(parameter.value, Bitmap.class)).getOrElse(() -> {
            final Option<Bitmap> found = fromParameter(parameter);
            final Bitmap bitmap = found.getOrElse(() -> bitmapByResourceId(R.drawable.appConfigDefaultDrawable));
            ifSome(found, b -> getMemoryStorage().put(parameter.value, b));
            return bitmap;
        });
    }

    private Option<Bitmap> fromParameter(Parameter parameter) {
        // Only server-priority values are treated as URLs; any other priority names a bundled
        // drawable.
        return parameter.priority == Parameter.Priority.SERVER
                ? byUrl(parameter.value)
                : byResourceName(parameter.value);
    }

    private Option<Bitmap> byUrl(final String url) {
        // Fetch over HTTP when online, otherwise fall back to the disk cache
        final Option<Bitmap> maybeCached = option((NetUtils.isNetworkAvailable(context)
                ? getHttpStorage()
                : getDiskStorage()).get(url, Bitmap.class));
        // Every bitmap found, even one read back from disk, is written to the disk cache so it
        // stays available when the device is offline.
        ifSome(maybeCached, (bitmap) -> getDiskStorage().put(url, bitmap));
        return maybeCached;
    }

    private Option<Bitmap> byResourceName(final String name) {
        return getDrawableResourceId(name).map(this::bitmapByResourceId);
    }

    private Option<Integer> getDrawableResourceId(String name) {
        // getIdentifier returns 0 when no drawable has that name, so zero is filtered out to yield
        // none and let read fall back to the default drawable.
        return option(context.getResources().getIdentifier(name, "drawable", context.getPackageName()))
                .filter(not(Numbers.zero()));
    }

    private Bitmap bitmapByResourceId(int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    @Override
    public String defaultValue() {
        return "appConfigDefaultDrawable";
    }

}
