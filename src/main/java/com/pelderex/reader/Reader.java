package com.pelderex.reader;

/**
 * Frame transport used for card commands. Negative results are error codes, never byte counts.
 */
public interface Reader {
    /**
     * @param data 将要发送的数据
     * @return {@code >=0}, 发送成功，返回值表示实际发送的字节数。
     * {@code <0}, 发送错误，返回值表示错误码.
     */
    public int send(byte[] data);

    /**
     * @param ack     存储接收到的数据的缓存
     * @param isFirst 是否为第一帧
     * @return {@code >=0}, 接收到数据，返回值表示本次接收到的字节数。
     * {@code <0},接收错误，返回值表示错误码.
     */
    public int recv(byte[] ack, boolean isFirst);
}
