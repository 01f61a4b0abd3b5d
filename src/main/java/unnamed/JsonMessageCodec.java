package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonMessageCodec implements ve0
{
    public static final JsonMessageCodec instance;
    
    static {
        instance = new JsonMessageCodec();
    }
    
    @Override
    public ByteBuffer a(final Object o) {
        if (o == null) {
            return null;
        }
        final Object wrapped = px1.a(o);
        if (wrapped instanceof String) {
            return wx0.d(JSONObject.quote((String)wrapped));
        }
        return wx0.d(wrapped.toString());
    }
    
    @Override
    public Object b(final ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return null;
        }
        try {
            final JSONTokener jsonTokener = new JSONTokener(wx0.c(byteBuffer));
            final Object nextValue = jsonTokener.nextValue();
            // Content after the first value, as in 1 2, is rejected.
            if (jsonTokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            return nextValue;
        }
        catch (JSONException cause) {
            // Callers see IllegalArgumentException for every malformed input.
            throw new IllegalArgumentException("Invalid JSON", cause);
        }
    }
}
