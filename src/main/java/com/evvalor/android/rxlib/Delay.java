package com.evvalor.android.rxlib;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;

import java.util.concurrent.TimeUnit;

public class Delay {

    /**
     * Delays the items an overall delay, but preserves their order.  Uses zip :)
     *
     * @param items the items to delay
     * @param delay the value to use as the delay's length
     */
    private static <T> Observable<T> delayItems(Observable<T> items, long delay, TimeUnit unit) {
        // zip pairs the nth item with the nth tick, so item n leaves no sooner than (n+1)*delay
        // after subscribing. With 200 ms and a fast source, items arrive at 200, 400 and 600 ms.
        return items.zipWith(Observable.interval(delay, unit),
                new BiFunction<T, Long, T>() {
                    // keeps each item, dropping the interval tick it was paired with
                    @Override
                    public T apply(T item, Long aLong) throws Exception {
                        return item;
                    }
                });
    }

    /**
     * Delays each item and error by the specified delay.
     *
     * @param items
     * @param delay
     * @param unit
     * @param <T>
     */
    public static <T> Observable<T> delayErrors(Observable<T> items, long delay, TimeUnit unit) {
        // true holds onError back behind queued items instead of cutting them off.
        return items.delay(delay, unit,
                true);// delays an onError as well
    }

    /**
     * Delays both errors and any result values.
     *
     * @param items
     * @param delay
     * @param unit
     * @param <T>
     */
    public static <T> Observable<T> delayResults(Observable<T> items, long delay, TimeUnit unit) {
        // The two delays stack. With 200 ms, the first item arrives at about 400 ms, then one
        // every 200 ms.
        return delayErrors(
                delayItems(items, delay, unit), // delay results
                delay, unit);                   // and errors
    }
}
