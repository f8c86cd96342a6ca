/*
 * Receives a related-entity lookup's outcome: a list, possibly null, or the API error.
 */
package com.belsaro.synthesis.common;

import com.belsaro.synthesis.entities.RelatedEntity;

import java.util.ArrayList;

public interface RelatedEntityCallback {
    void onResult(ArrayList<RelatedEntity> result);
    void onError(APIClient.NexusAPIException error);
}
