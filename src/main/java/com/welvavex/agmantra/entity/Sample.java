/*
 * Holds seven boxed integer values under one entity id: a range given by a start and an end, a
 * minimum and a maximum value, a step size and a sample count. It only stores them and checks no
 * relation between them, such as the start lying before the end or the minimum lying below the
 * maximum.
 */
package com.welvavex.agmantra.entity;

public class Sample {

	private Long entityId;
	private Integer rangeStart;
	private Integer rangeEnd;
	private Integer minValue;
	private Integer maxValue;
	private Integer stepSize;
	private Integer sampleCount;
    /**
     * Every field starts null, so unboxing an unset getter result into an int throws
     * NullPointerException.
     */
    public Sample() {
    }

    public Sample(Long entityId) {
        this.entityId = entityId;
    }

    /**
     * Stores the arguments in parameter order with no validation; a rangeStart above rangeEnd is
     * accepted as it is.
     */
    public Sample(Long entityId, Integer rangeStart, Integer rangeEnd, Integer minValue, Integer maxValue, Integer stepSize, Integer sampleCount) {
        this.entityId = entityId;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepSize = stepSize;
        this.sampleCount = sampleCount;
    }
    
	public Long getEntityId() {
		return entityId;
	}
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}
	public Integer getRangeStart() {
		return rangeStart;
	}
	public void setRangeStart(Integer rangeStart) {
		this.rangeStart = rangeStart;
	}
	public Integer getRangeEnd() {
		return rangeEnd;
	}
	public void setRangeEnd(Integer rangeEnd) {
		this.rangeEnd = rangeEnd;
	}
	public Integer getMinValue() {
		return minValue;
	}
	public void setMinValue(Integer minValue) {
		this.minValue = minValue;
	}
	public Integer getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(Integer maxValue) {
		this.maxValue = maxValue;
	}
	public Integer getStepSize() {
		return stepSize;
	}
	public void setStepSize(Integer stepSize) {
		this.stepSize = stepSize;
	}
	public Integer getSampleCount() {
		return sampleCount;
	}
	public void setSampleCount(Integer sampleCount) {
		this.sampleCount = sampleCount;
	}

}
