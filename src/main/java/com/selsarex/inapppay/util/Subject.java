/*
 * Observer registration and notification contract that Ajax implements for DoObserve listeners.
 */
package com.selsarex.inapppay.util;

interface Subject {
	void registerObserver(DoObserve o);
	void removeObserver(DoObserve o);
	void notifyObservers();
}
