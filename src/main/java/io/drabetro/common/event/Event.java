/*
 * Describes an event record with an ID, the resource it concerns, a creation time, a type and a
 * callback URL.
 */
package io.drabetro.common.event;

public interface Event {

	public String getID();

	public void setID(String id);

	public String getResourceID();

	public void setResourceID(String resourceId);

	public Long getCreateTime();

	public void setCreateTime(long createTime);

	public String getEventType();

	public void setEventType(String eventType);

	public String getCallbackUrl();

	public void setCallbackUrl(String callbackUrl);
}
