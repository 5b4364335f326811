package com.veltetec.xj.data.aicdataanalysis;

//频域参数
public class FreDomainPara {
    /**
     * Holds a frequency in Hz once findPeaks has scaled it; M keeps the input's units.
     */
    public float Fre;//频率
    public float M;//幅值
}
