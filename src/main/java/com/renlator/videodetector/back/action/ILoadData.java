package com.renlator.videodetector.back.action;

/**
 * 读取数据
 */
public interface ILoadData {
	/**本地*/
	public static final int FROM_LOCAL = 1;
	/**网络*/
	public static final int FROM_NET = 1 << 1;

	/**
	 * 读取数据
	 */
	public byte[] read() throws Exception;
	/**
	 * 读取数据完成
	 */
	public static interface OnLoadDataCompletionListener {
		/**
		 * @param data
		 */
		public void onLoadDataCompletion(byte[] data);
	}
}
