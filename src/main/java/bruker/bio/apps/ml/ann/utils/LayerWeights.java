/*
 * Holder with final fields, built by Jackson from the JSON fields layer, weight and values, that
 * tells which layer and which of its weight slots an NDData of values belongs to.
 */
package bruker.bio.apps.ml.ann.utils;

import bruker.bio.apps.ml.ann.nddata.NDData;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LayerWeights {
	private final int layer;
	private final int weight;
	private final NDData values;

	@JsonCreator
	private LayerWeights(@JsonProperty("layer") int layer,
	                     @JsonProperty("weight") int weight,
	                     @JsonProperty("values") NDData values) {
		this.layer = layer;
		this.weight = weight;
		this.values = values;
	}

	public int getLayer() {
		return layer;
	}
	public int getWeight() {
		return weight;
	}
	public NDData getValues() {
		return values;
	}
}
