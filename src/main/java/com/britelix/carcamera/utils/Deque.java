package com.britelix.carcamera.utils;

import java.util.ArrayDeque;

/**
 * Double-ended queue with a fixed capacity, backed by java.util.ArrayDeque. Not synchronized:
 * callers lock on the queue itself. When full, addFirst drops the last element to make room and
 * addLast drops the new element.
 */
public class Deque<T> {
	private final ArrayDeque<T> mDeque;
	private final int mCapacity;

	public Deque(int capacity) {
		mCapacity = capacity;
		mDeque = new ArrayDeque<T>(capacity);
	}

	public void addFirst(T item) {
		if (mDeque.size() >= mCapacity) {
			mDeque.pollLast();
		}
		mDeque.addFirst(item);
	}

	public void addLast(T item) {
		if (mDeque.size() >= mCapacity) {
			return;
		}
		mDeque.addLast(item);
	}

	public T pollFirst() {
		return mDeque.pollFirst();
	}

	public T pollLast() {
		return mDeque.pollLast();
	}
}
