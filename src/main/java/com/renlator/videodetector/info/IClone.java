/*
 * Lets a type copy its state into a given instance of that type.
 */
package com.renlator.videodetector.info;

public interface IClone<T> {
	public T clone(T t);
}
