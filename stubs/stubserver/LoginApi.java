package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in endpoints of the stub server: the login ticket for a stored user and password, signing
 * in as another user (for a user whose organization has UserImpersonation), each ticket for the
 * organization the request names (orgID) or else the user's primary one, and the user details
 * with the user's organizations that login reads.
 */
class LoginApi {

    static void register(StubServer server) {
        server.handle("/OrgAdministration/v1/Login", exchange -> {
            String body = StubServer.body(exchange);
            Map<String, ?> login = body.trim().startsWith("{") ? (Map<String, ?>) StubServer.parse(body) : StubServer.params(body);
            Map<String, Object> user = StubServer.find(StubServer.list(server.data, "users"), "username", login.get("username"));
            if (user == null || !String.valueOf(login.get("password")).equals(user.get("password"))) {
                StubServer.send(exchange, 400, StubServer.status("InvalidCredentials", "The user name or password is incorrect."));
            } else {
                sendTicket(server, exchange, user, login.get("orgID"));
            }
        });
        server.handle("/OrgAdministration/v1/Impersonate", exchange -> {
            Map<String, Object> admin = server.user(exchange);
            if (admin == null) {
                return;
            }
            Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
            Map<String, Object> user = StubServer.find(StubServer.list(server.data, "users"), "id", params.get("userID"));
            if (!details(server, admin).toString().contains("UserImpersonation")) {
                StubServer.send(exchange, 400, StubServer.status("NotAllowed", "This user may not sign in as another user."));
            } else if (user == null) {
                StubServer.send(exchange, 400, StubServer.status("UserNotFound", "There is no such user."));
            } else {
                sendTicket(server, exchange, user, params.get("orgID"));
            }
        });
        // UserDetails for the ticket's user, UserDetails/{id} for another
        server.handle("/OrgAdministration/v1/UserDetails", exchange -> {
            Map<String, Object> user = server.user(exchange);
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (user != null && path.length > 4) {
                user = StubServer.find(StubServer.list(server.data, "users"), "id", path[4]);
            }
            if (user != null) {
                StubServer.send(exchange, 200, details(server, user));
            } else if (path.length > 4) {
                StubServer.send(exchange, 404, StubServer.status("UserNotFound", "There is no such user."));
            }
        });
    }

    /** A ticket for the user in the organization named (org), if he is one of its members, else in his primary one. */
    private static void sendTicket(StubServer server, com.sun.net.httpserver.HttpExchange exchange, Map<String, Object> user, Object org) throws IOException {
        Object in = null;
        for (Map<String, Object> membership : StubServer.list(user, "organizations")) {
            if (String.valueOf(membership.get("id")).equals(String.valueOf(org))) {
                in = membership.get("id");
                break;
            } else if (Boolean.TRUE.equals(membership.get("isPrimary"))) {
                in = membership.get("id");
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Success", true);
        answer.put("Ticket", server.issueTicket(user, in));
        StubServer.send(exchange, 200, answer);
    }

    /** {firstName, lastName, isMetric, organizations: [{id, name, isPrimary, features: [{feature}]}]} */
    private static Map<String, Object> details(StubServer server, Map<String, Object> user) {
        Map<String, Object> details = new LinkedHashMap<>();
        for (String key : new String[] { "firstName", "lastName", "isMetric" }) {
            details.put(key, user.get(key));
        }
        List<Object> orgs = new ArrayList<>();
        for (Map<String, Object> membership : StubServer.list(user, "organizations")) {
            Map<String, Object> org = new LinkedHashMap<>();
            org.put("id", membership.get("id"));
            Map<String, Object> stored = StubServer.find(StubServer.list(server.data, "organizations"), "id", membership.get("id"));
            org.put("name", stored == null ? null : stored.get("name"));
            org.put("isPrimary", membership.get("isPrimary"));
            List<Object> features = new ArrayList<>();
            for (Object feature : (List<?>) membership.get("features")) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("feature", feature);
                features.add(f);
            }
            org.put("features", features);
            orgs.add(org);
        }
        details.put("organizations", orgs);
        return details;
    }
}
