/*
 * Checks that an ObserverList subscribed to one source forwards every item and the completion to
 * each Observer added to it. It gives a CompletableObserver only the completion. It also checks
 * that one child disposing cancels the shared upstream subscription, so the other child stops
 * receiving items too.
 */
package com.evvalor.android.rxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;
import org.junit.Test;

public class ObserverListTest {
    @Test
    public void fansOutItemsToObserversAndCompletionToBothGroups() {
        ObserverList<Integer> list = new ObserverList<>();
        TestObserver<Integer> first = new TestObserver<>();
        TestObserver<Integer> second = new TestObserver<>();
        TestObserver<Void> completable = new TestObserver<>();
        list.add((Observer<Integer>) first);
        list.add((Observer<Integer>) second);
        list.add((CompletableObserver) completable);

        // just emits synchronously, so every assertion below runs after the whole sequence has
        // completed.
        Observable.just(1, 2, 3).subscribe(list);

        first.assertValues(1, 2, 3).assertComplete();
        second.assertValues(1, 2, 3).assertComplete();
        completable.assertNoValues().assertComplete();
    }

    @Test
    public void disposingFromOneChildEndsTheUpstreamForAll() {
        ObserverList<Long> list = new ObserverList<>();
        TestObserver<Long> first = new TestObserver<>();
        TestObserver<Long> second = new TestObserver<>();
        list.add((Observer<Long>) first);
        list.add((Observer<Long>) second);
        PublishSubject<Long> upstream = PublishSubject.create();
        upstream.subscribe(list);

        upstream.onNext(1L);
        // Only the first child is disposed; the checks below show the upstream subscription ends
        // for both children.
        first.dispose();
        upstream.onNext(2L);

        assertEquals(1, second.valueCount());
        assertFalse(upstream.hasObservers());
    }
}
