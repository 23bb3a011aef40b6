package com.solnonia.hvat.helper;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.provider.asset.ModelProvider;

/**
 * Watches one row of a provider's table while registered, and tells the callback when the row
 * reaches a newer version than the one on screen.
 */
public class DriverDailyChangeHelper<T extends IModel> {

    public interface DataChangeCallback {
        void onDataChanged(long modelId, long version);
    }

    private final ContentResolver resolver;
    private final ModelProvider<T> provider;
    private final long modelId;
    private long version;
    private final DataChangeCallback callback;

    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            Long newer = provider.findVersionAfter(modelId, version);
            if (newer != null) {
                version = newer;
                callback.onDataChanged(modelId, newer);
            }
        }
    };

    /** The row's _id is held in the model's local id, as ModelProvider.readInto reads it. */
    public DriverDailyChangeHelper(ContentResolver resolver, ModelProvider<T> provider, IModel model, DataChangeCallback callback) {
        this(resolver, provider, model.getLocalId(), model.getVersion(), callback);
    }

    public DriverDailyChangeHelper(ContentResolver resolver, ModelProvider<T> provider, long modelId, long version, DataChangeCallback callback) {
        this.resolver = resolver;
        this.provider = provider;
        this.modelId = modelId;
        this.version = version;
        this.callback = callback;
    }

    public void register() {
        resolver.registerContentObserver(provider.getUri(), true, observer);
    }

    public void unregister() {
        resolver.unregisterContentObserver(observer);
    }
}
