package com.evtania.app.support;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the SDK instances, one per activity, and tells the DestroyCallback of an activity when
 * its instance is destroyed.
 */
public class DocumentsLibrary {

    public interface DestroyCallback {
        void onSDKDestroy(ContextReference contextReference);

        /**
         * The activity whose destroy events this callback receives.
         */
        Context getSDKContext();
    }

    public static class ContextReference {
        private final WeakReference<Context> top;

        ContextReference(Context context) {
            this.top = new WeakReference<>(context);
        }

        public Context getTop() {
            return top.get();
        }
    }

    private static DocumentsLibrary instance;

    private final List<DestroyCallback> destroyCallbacks = new ArrayList<>();
    private final List<Class<?>> documentDataProviders = new ArrayList<>();

    public static synchronized DocumentsLibrary getInstance() {
        if (instance == null) {
            instance = new DocumentsLibrary();
        }
        return instance;
    }

    public synchronized void addSDKDestroyCallback(DestroyCallback callback) {
        if (!destroyCallbacks.contains(callback)) {
            destroyCallbacks.add(callback);
        }
    }

    /**
     * providerClass implements DocumentDataProvider; the SDK asks it to decode and encode the
     * documents it is assignable for.
     */
    public synchronized void registerDocumentDataProvider(Context context, Class<?> providerClass) {
        if (!documentDataProviders.contains(providerClass)) {
            documentDataProviders.add(providerClass);
        }
    }

    public DocumentsCompatAgent newSDKInstance(Context context) {
        return new DocumentsCompatAgent(context);
    }

    /**
     * Each callback of this context is removed and told once.
     */
    public void destroy(Context context) {
        List<DestroyCallback> destroyed = new ArrayList<>();
        synchronized (this) {
            for (DestroyCallback callback : destroyCallbacks) {
                if (context.equals(callback.getSDKContext())) {
                    destroyed.add(callback);
                }
            }
            destroyCallbacks.removeAll(destroyed);
        }
        ContextReference reference = new ContextReference(context);
        for (DestroyCallback callback : destroyed) {
            callback.onSDKDestroy(reference);
        }
    }
}
