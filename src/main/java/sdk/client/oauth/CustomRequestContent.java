/*
 * Rebuilds the Content-Length, Content-Type and Content-Encoding headers of a request from the
 * entity actually attached to it, not from the EntityDetails passed in. This keeps the headers
 * right after another interceptor has swapped the body, as HttpKeysInterceptor does, as long as
 * this step runs after that swap.
 */
package sdk.client.oauth;

import java.io.IOException;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.message.MessageSupport;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http.protocol.RequestContent;

public class CustomRequestContent extends RequestContent {

    @Override
    public void process(final HttpRequest request, EntityDetails entity, final HttpContext context) throws HttpException, IOException {
    	// Requests without an entity keep their headers, and none of the parent class's own checks
    	// are run.
    	if (entity == null || !(request instanceof HttpEntityContainer))  {
            return;
        }
        request.removeHeaders("Content-Length");
        request.removeHeaders("Content-Type");
        request.removeHeaders("Content-Encoding");
        final HttpEntityContainer container = (HttpEntityContainer) request;
        entity = container.getEntity();
        request.addHeader("Content-Length", Long.toString(entity.getContentLength()));
        MessageSupport.addContentTypeHeader(request, entity);
        MessageSupport.addContentEncodingHeader(request, entity);
        
    }

}
