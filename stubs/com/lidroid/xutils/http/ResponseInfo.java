// A small working replacement of xUtils 2's HTTP part: the body of a successful reply.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
