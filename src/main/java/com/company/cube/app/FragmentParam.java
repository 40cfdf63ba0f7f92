/*
 * Plain holder carrying a source fragment, a target class and arbitrary data.
 */
package com.company.cube.app;

/**
 * CubeFragment参数类</br>
 * 可以通过data，传递参数
 */
public class FragmentParam {
	public CubeFragment from;
	public Object data;
	public Class<?> cls;
}
