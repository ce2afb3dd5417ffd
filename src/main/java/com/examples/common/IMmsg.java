/*
 * Public, mutable holder for one chat message: sender, text and send time.
 */
package com.examples.common;

public class IMmsg {
	/*记录消息发送者*/
	public String fromUserID = null;
	/*消息内容*/
	public String text = null;
	/*记录用户发消息的时间*/
	public long sendTime = 0;
}
