/*
 * Sign-up answers 400 when the e-mail, password or either name is missing, and 409 when the e-mail
 * is already a username. Otherwise, under the server's lock, it adds an organization and a user,
 * each with an id one above the highest in its list, and marks the user metric unless the country
 * code is US. The search matches case-insensitively on first name, last name and username, skips
 * the first skip matches and keeps at most take.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Account endpoints of the stub server: the countries offered at sign-up, creating an account
 * (a new user with the password sent, in a new organization of his own), the user search that a
 * user allowed to impersonate uses, and the users' pictures (on the avatar host's path; it stores
 * none, so each is not found).
 */
class AccountApi {

    static void register(StubServer server) {
        // [{Id, Name, IsoCode, Region}]
        server.handle("/OrgAdministration/v1/Countries", exchange ->
                StubServer.send(exchange, 200, StubServer.list(server.data, "countries")));
        // {emailAddress, password, firstName, lastName, organization, countryCode, ...} -> 201 {email, userId}
        server.handle("/OrgAdministration/v1/SsoAccount", exchange -> {
            Map<String, Object> account = (Map<String, Object>) StubServer.parse(StubServer.body(exchange));
            List<Map<String, Object>> users = StubServer.list(server.data, "users");
            Object email = account.get("emailAddress");
            if (email == null || account.get("password") == null || account.get("firstName") == null || account.get("lastName") == null) {
                StubServer.send(exchange, 400, StubServer.status("MissingFields", "E-mail, password, first and last name are needed."));
            } else if (StubServer.find(users, "username", email) != null) {
                StubServer.send(exchange, 409, StubServer.status("AccountExists", "An account for " + email + " exists already."));
            } else {
                synchronized (server) {
                    Object orgName = account.get("organization");
                    Map<String, Object> org = new LinkedHashMap<>();
                    org.put("id", nextId(StubServer.list(server.data, "organizations")));
                    org.put("name", orgName != null ? orgName : account.get("firstName") + " " + account.get("lastName"));
                    StubServer.list(server.data, "organizations").add(org);
                    Map<String, Object> membership = new LinkedHashMap<>();
                    membership.put("id", org.get("id"));
                    membership.put("isPrimary", true);
                    membership.put("features", new ArrayList<>());
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("id", nextId(users));
                    user.put("username", email);
                    for (String key : new String[] { "password", "firstName", "lastName", "countryCode" }) {
                        user.put(key, account.get(key));
                    }
                    user.put("isMetric", !"US".equalsIgnoreCase(String.valueOf(account.get("countryCode"))));
                    List<Object> memberships = new ArrayList<>();
                    memberships.add(membership);
                    user.put("organizations", memberships);
                    users.add(user);
                    Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put("email", email);
                    answer.put("userId", user.get("id"));
                    StubServer.send(exchange, 201, answer);
                }
            }
        });
        server.handle("/avatar/", exchange -> StubServer.send(exchange, 404, null));
        // ?name=&skip=&take= -> {users: [{firstName, lastName, username, iD}]}, names containing name
        server.handle("/OrgAdministration/v1/Users/Find", exchange -> {
            if (server.user(exchange) == null) {
                return;
            }
            Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
            String name = query.getOrDefault("name", "").toLowerCase();
            int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
            int take = Integer.parseInt(query.getOrDefault("take", "50"));
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> user : StubServer.list(server.data, "users")) {
                String text = (user.get("firstName") + " " + user.get("lastName") + " " + user.get("username")).toLowerCase();
                if (text.contains(name) && skip-- <= 0 && found.size() < take) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    for (String key : new String[] { "firstName", "lastName", "username" }) {
                        item.put(key, user.get(key));
                    }
                    item.put("iD", user.get("id"));
                    found.add(item);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("users", found);
            StubServer.send(exchange, 200, answer);
        });
    }

    private static long nextId(List<Map<String, Object>> items) {
        long id = 0;
        for (Map<String, Object> item : items) {
            id = Math.max(id, ((Number) item.get("id")).longValue());
        }
        return id + 1;
    }
}
