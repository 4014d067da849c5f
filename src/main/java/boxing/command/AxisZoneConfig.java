package boxing.command;

/**
 * buildAxisZoneCommand writes these fields into the zone frame, with axisType sent as its ordinal.
 */
public class AxisZoneConfig {
    // 轴类型 默认AX
    private AxisType axisType = AxisType.AxisTypeAX;
    // 是否开启 默认为 YES
    private boolean enabled = true;
    // 开始区域 默认为 0
    private int zoneStart = 0;
    // 结束区域 默认为 0
    private int zoneEnd = 0;

    /** 获取轴类型 */
    public AxisType getAxisType() { return axisType; }

    /**
     *  获取结束区域
     */
    public int getZoneEnd() {
        return this.zoneEnd;
    }
    /**
     *  获取开始区域
     */
    public int getZoneStart() {
        return this.zoneStart;
    }
    /** 是否开启 */
    public boolean isEnabled() {
        return this.enabled;
    }
}
