/*
 * Holds one event's settings: the comma-separated channels it is sent to, and a status. Setters
 * let property binding fill it, and toString serves logging.
 */
package cn.com.pg.paas.stream.framework.properties;

/**
 * 单个事件的配置：发送的通道名（多个以逗号分隔）及状态，状态为 0 时取消发送。<br/>
 */
public class EventProperties {
    private String channelName;

    /**
     * Defaults to 1, so an event is sent unless its status is explicitly set to 0.
     */
    private Integer status = 1;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "EventProperties{" +
                "channelName='" + channelName + '\'' +
                ", status=" + status +
                '}';
    }
}
