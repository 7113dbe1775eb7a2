package example;

import com.tibco.ep.dtm.ha.routing.HashRouter;

import java.nio.charset.StandardCharsets;

/**
 * Hash router of the example: prints each request it receives.
 */
public class PrintingRouter extends HashRouter {

    public PrintingRouter(String routerName) {
        super(routerName);
    }

    @Override
    public void processRequest(String sourceNode, byte[] data) {
        System.out.println("router " + getRouterName() + ": request from " + sourceNode + ": "
                + new String(data, StandardCharsets.UTF_8));
    }
}
