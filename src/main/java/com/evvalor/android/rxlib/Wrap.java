/*
 * Adapts an Observer's onSubscribe and onNext methods into Consumer callbacks, for APIs that take
 * separate consumers instead of an Observer.
 */
package com.evvalor.android.rxlib;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class Wrap {
    public static <T> Consumer<Disposable> wrapOnSubscribe(final Observer<T> observer) {
        return new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                // Each call forwards straight to the wrapped observer, adding no checks or
                // threading.
                observer.onSubscribe(disposable);
            }
        };
    }

    public static <T> Consumer<T> wrapOnNext(final Observer<T> observer) {
        return new Consumer<T>() {
            @Override
            public void accept(T t) throws Exception {
                observer.onNext(t);
            }
        };
    }
}
