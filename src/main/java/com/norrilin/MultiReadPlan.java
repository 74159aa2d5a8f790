/*
 * Groups read plans and sums their weights into totalWeight at construction. getSRPlan returns
 * null for an index outside the array and casts each entry, so an entry must be a SimpleReadPlan.
 */
package com.norrilin;

public class MultiReadPlan extends ReadPlan {
	ReadPlan []plans;
	int totalWeight;

	public MultiReadPlan(ReadPlan[] plans) {
		this.plans = plans;
		totalWeight = 0;
		for (ReadPlan plan:plans)
			totalWeight += plan.weight;
	}

	public MultiReadPlan(ReadPlan[] plans, int weight) {
		super(weight);
		this.plans = plans;
		totalWeight = 0;
		for (ReadPlan plan:plans)
			totalWeight += plan.weight;
	}

	public int Length(){
		return plans.length;
	}
	public SimpleReadPlan getSRPlan(int i){
		if ((i < 0) || (i >= plans.length))
			return null;
		return (SimpleReadPlan)plans[i];
	}
}
