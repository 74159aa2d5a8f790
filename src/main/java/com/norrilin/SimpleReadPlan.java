/*
 * A read plan with only a weight, which defaults to 1.
 */
package com.norrilin;

public class SimpleReadPlan extends ReadPlan {
	public SimpleReadPlan() {
		super();
	}

	public SimpleReadPlan(int weight) {
		super(weight);
	}
}
