/*
 * Marker type that response bodies implement, so Response can bound its type parameter.
 */
package hoot.json.response;

public interface JsonResponse {
	
}
