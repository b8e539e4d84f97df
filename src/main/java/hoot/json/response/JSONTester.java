/*
 * Runnable check of the Jackson settings. It parses a single-quoted request into a map and prints
 * each key, then writes an error and a success response, wraps each in Response, and reads them
 * back to print their fields.
 */
package hoot.json.response;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

public class JSONTester {

    public static void main(String [] args) throws JsonParseException, JsonMappingException, IOException{
        String json = "{'ver' : '1',"
                    + "'recipients' : [ '123456', '123456', '123456' ],"
                    + "'senderId' : 123123, 'pushServiceKey' : 'pushKey'"
                    + "};";
        ObjectMapper mapper = new ObjectMapper();
        // Without this feature the parser rejects the single-quoted names and strings in the
        // sample text.
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        // Leaves null fields out of written JSON, so the wrapped error omits "response" and the
        // wrapped success omits "errorResponse".
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // Reading into a raw Map keeps the values untyped, so recipients comes back as a list.
        Map<?, ?> map = mapper.readValue(json, Map.class);
        
        System.out.println(map.get("ver"));
        System.out.println(map.get("recipients"));
        System.out.println(map.get("senderId"));
        System.out.println(map.get("pushServiceKey"));
        
        ErrorResponse error = new ErrorResponse("Error Message");
        System.out.println(mapper.writeValueAsString(error));
        CreateUserResponse resp = new CreateUserResponse(567L, "pushserviceKey");
        System.out.println(mapper.writeValueAsString(resp));
        Response<CreateUserResponse> base = new Response<CreateUserResponse>(error);
        String jsn = mapper.writeValueAsString(base);
        
        System.out.println(jsn);
        // The anonymous TypeReference keeps the generic argument, so Jackson can build the inner
        // response as a CreateUserResponse. In this error case it is absent, and getResponse
        // prints null.
        Response<CreateUserResponse> response = mapper.readValue(jsn, new TypeReference<Response<CreateUserResponse>>(){});
        System.out.println(response.getErrorResponse().getMsg());
        System.out.println(response.getResponse());
        System.out.println(response.isError());
        
        Response<CreateUserResponse> base1 = new Response<CreateUserResponse>(resp);
        jsn = mapper.writeValueAsString(base1);
        
        System.out.println(jsn);
        Response<CreateUserResponse> response1 = mapper.readValue(jsn, new TypeReference<Response<CreateUserResponse>>(){});

        System.out.println(response1.getErrorResponse());
        System.out.println(response1.getResponse().getUserId());
        System.out.println(response1.isError());
    }
}
