/*
 * Fans each RxJava signal out to the registered Observers and CompletableObservers, in the order
 * they were added, with the Observers first.
 */
package com.evvalor.android.rxlib;

import io.reactivex.CompletableObserver;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.LinkedList;

/**
 * An observer that contains a list of other receivers.
 */
public class ObserverList<T> implements Observer<T> {
    private final LinkedList<Observer<T>> observers = new LinkedList<>();
    private final LinkedList<CompletableObserver> completableObservers = new LinkedList<>();

    /**
     * Observers added after onSubscribe has been dispatched never get a Disposable, so
     * registration belongs before this list is subscribed.
     */
    public void add(Observer<T> observer) {
        observers.add(observer);
    }
    public void add(CompletableObserver observer) {
        completableObservers.add(observer);
    }

    @Override public void onSubscribe(Disposable d) {
        for (Observer<T> observer : observers) {
            // Every receiver gets the same Disposable, so any one of them disposing cancels the
            // upstream for all.
            observer.onSubscribe(d);
        }

        for (CompletableObserver observer : completableObservers) {
            observer.onSubscribe(d);
        }
    }
    @Override public void onNext(T t) {
        // CompletableObservers have no onNext, so items reach only the plain Observers.
        for (Observer<T> observer : observers) {
            observer.onNext(t);
        }
    }

    @Override public void onError(Throwable e) {
        for (Observer<T> observer : observers) {
            observer.onError(e);
        }

        for (CompletableObserver observer : completableObservers) {
            observer.onError(e);
        }
    }

    @Override public void onComplete() {
        for (Observer<T> observer : observers) {
            observer.onComplete();
        }

        for (CompletableObserver observer : completableObservers) {
            observer.onComplete();
        }
    }
}
