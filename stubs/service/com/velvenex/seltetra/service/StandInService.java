/*
 * Stand-in for the app's web service (the meal-plan service DataProvider calls): answers every path
 * DataProvider uses, and the meal and badge images, on a loopback port with the JDK's HTTP server.
 * It keeps accounts, plans, meal days, swaps, journals, feed, friends and badges in memory and
 * computes each reply from the request, that state and service-data.json beside this class.
 */
package com.velvenex.seltetra.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvenex.seltetra.utils.CryptHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public class StandInService implements HttpHandler {
    /** The key DataProvider encrypts passwords with. */
    private static final String COMMON_KEY = "<common-key>";
    private static final DateTimeFormatter WEB = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter CALENDAR = DateTimeFormatter.ofPattern("M/d/yyyy");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer server;
    private final Map<String, Object> data;
    private final Map<String, Object> plans;
    private final List<Object> critComms;
    private final byte[] png, unearnedPng, terms;
    private final Map<Integer, Map<String, Object>> meals = new LinkedHashMap<Integer, Map<String, Object>>();
    private final Map<Integer, Map<String, Object>> ingredients = new HashMap<Integer, Map<String, Object>>();
    private final Map<String, Map<String, Object>> friends = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** Feed entries: posted time, author GUID, the entry as sent. */
    private final List<Object[]> feed = new ArrayList<Object[]>();
    private int nextId = 1001, nextNews = 1;

    private static class Account {
        int id, planType, mealTypeId, calories, plans, swaps, motivations, posts;
        String guid, email, password, first, last;
        long updated;
        Map<String, String> plan;
        LocalDate start, end;
        final Map<LocalDate, int[]> days = new HashMap<LocalDate, int[]>();
        /** Per day: weight, mood id, activity id, created and updated times. */
        final TreeMap<LocalDate, long[]> journals = new TreeMap<LocalDate, long[]>();
        final List<String> friends = new ArrayList<String>();
        final Map<Integer, Long> badges = new LinkedHashMap<Integer, Long>();
        final List<Integer> told = new ArrayList<Integer>();

        String name() {
            return first + " " + last;
        }
    }

    /** A request the service turns down: a failure reply with this message. */
    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /** Starts the service on 127.0.0.1 at the port (0 for a free one). */
    public StandInService(int port) throws IOException {
        data = obj(Json.parse(new String(resource("service-data.json"), StandardCharsets.UTF_8)));
        plans = obj(data.get("Plans"));
        critComms = new ArrayList<Object>(list(data.get("CritCommMessages")));
        png = resource("placeholder.png");
        unearnedPng = resource("placeholder_unearned.png");
        terms = resource("terms.html");
        for (Object m : list(data.get("Meals"))) meals.put(num(obj(m).get("Id")), obj(m));
        for (Object i : list(data.get("Ingredients"))) ingredients.put(num(obj(i).get("Id")), obj(i));
        long now = System.currentTimeMillis();
        for (Object f : list(data.get("Friends"))) {
            Map<String, Object> friend = obj(f);
            friends.put((String) friend.get("Guid"), friend);
            for (Object post : list(friend.get("Posts"))) {
                post((String) friend.get("Guid"), friend.get("FirstName") + " " + friend.get("LastName"),
                        (String) obj(post).get("Message"), "Message", now - num(obj(post).get("DaysAgo")) * DAY - num(obj(post).get("HoursAgo")) * DAY / 24);
            }
        }
        for (Object a : list(data.get("Accounts"))) {
            Map<String, Object> m = obj(a);
            account((String) m.get("Email"), (String) m.get("Password"), (String) m.get("FirstName"), (String) m.get("LastName"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address for seltetra.service.url, ending in "/". */
    public String getUrl() {
        return getImageUrl() + "/";
    }

    /**
     * The address for seltetra.image.url, without the "/" that DataProvider adds before the image
     * paths: the JDK's server refuses request paths that start with "//".
     */
    public String getImageUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a critical message that GetProgramInfo lists from then on. */
    public synchronized void addCriticalMessage(String shortMsg, String detMsgURL) {
        critComms.add(map("shortMsg", shortMsg, "detMsgURL", detMsgURL));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body;
        int code = 200;
        String type = "application/json";
        if (path.startsWith("/_res/")) {
            body = path.contains("_unearned") ? unearnedPng : png;
            type = "image/png";
        } else if (path.equals("/terms.html")) {
            body = terms;
            type = "text/html; charset=utf-8";
        } else {
            Map<String, String> p = params(ex);
            String reply;
            synchronized (this) {
                try {
                    reply = call(path, p);
                } catch (Refused e) {
                    reply = reply(6, "Failure", "{}", e.getMessage());
                } catch (RuntimeException e) {
                    reply = reply(4, "Error", "{}", e.toString());
                }
            }
            if (reply == null) {
                code = 404;
                reply = "Not found";
                type = "text/plain";
            }
            body = reply.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The query's parameters and, for a POST, the JSON body's members, all as strings. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, Object> e : obj(Json.parse(body)).entrySet()) {
                p.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        return p;
    }

    private String call(String path, Map<String, String> p) {
        switch (path) {
            case "/Mobile.svc/json/GetProgramInfo": {
                // The terms page is served on the image address, as the data file names its path.
                Map<String, Object> program = new LinkedHashMap<String, Object>(obj(data.get("Program")));
                program.put("TermsAndConditions", getImageUrl() + program.get("TermsAndConditions"));
                return ok(map("CritCommMessages", critComms, "AppVersion", data.get("AppVersion"),
                        "ProgramInfoResult", map("ResultPackets", map("Program", program))));
            }
            case "/Mobile.svc/json/GetContent":
                return ok(map("Badges", badges(null), "Emotions", data.get("Emotions"), "PalTypes", data.get("PalTypes"),
                        "EventTypes", data.get("EventTypes")));
            case "/Badges.svc/json/GetBadges":
                return ok(badges(null));
            case "/Badges.svc/json/GetUserBadges":
                return ok(map("Badges", badges(byId(p))));
            case "/Mobile.svc/json/login":
                return login(p);
            case "/Users.svc/json/register":
                return register(p);
            case "/Users.svc/json/forgotPassword":
                if (!accounts.containsKey(key(p.get("username")))) throw new Refused("No account uses this email address.");
                return ok(map("Email", p.get("username")));
            case "/Meals.svc/json/Create2WeekPlan":
                return createPlan(p, 1);
            case "/Meals.svc/json/CreateOngoingWeightLossPlan":
                return createPlan(p, 2);
            case "/Meals.svc/json/CreateOngoingEventPlan":
                return createPlan(p, 3);
            case "/Meals.svc/json/CreateOngoingMaintenancePlan":
                return createPlan(p, 4);
            case "/Meals.svc/json/GetMealPlan":
                return ok(mealPlan(planOf(byId(p)), day(p.get("StartingDay")), num(p.get("NumDays"))));
            case "/Meals.svc/json/GetMealDetail":
                return ok(meal(meal(num(p.get("mealId"))), null, num(p.get("mealTypeId")), true));
            case "/Meals.svc/json/GetMeals":
                return getMeals(p);
            case "/Meals.svc/json/SwapMeal":
                return swapMeal(p);
            case "/Meals.svc/json/UpdatePlanGain": {
                Account a = planOf(byId(p));
                a.plan.put("Gain", p.get("planGain"));
                a.updated = System.currentTimeMillis();
                return ok(map("Gain", p.get("planGain")));
            }
            case "/ShoppingList.svc/json/GetShoppingList":
                return shoppingList(p);
            case "/Mobile.svc/json/UpdateJournalEntry":
                return updateJournal(p);
            case "/Mobile.svc/json/GetUserJournals": {
                Account a = byId(p);
                return ok(journals(a, a.journals.subMap(day(p.get("startDate")), true, day(p.get("endDate")), true), 0));
            }
            case "/Journal.svc/json/GetPlanProgress": {
                Account a = byId(p);
                LocalDate end = day(p.get("weekEndDate"));
                Map<String, Object> m = progress(a, end);
                m.put("Journals", journals(a, a.journals.subMap(end.minusDays(6), true, end, true), 0));
                return ok(m);
            }
            case "/Mobile.svc/json/getuserplan": {
                Account a = byId(p);
                long since = millis(day(p.get("lastUpdate")));
                return ok(map("LastUpdateTimestamp", jsonDate(a.updated), "Messages", messages(a), "Badges", badges(a),
                        "Journals", journals(a, a.journals, since)));
            }
            case "/Mobile.svc/json/AddFeedMessage": {
                Account a = byId(p);
                String text = p.get("messageBody");
                if (text == null || text.trim().isEmpty()) throw new Refused("The message is empty.");
                a.posts++;
                earn(a);
                return ok(post(a.guid, a.name(), text.trim(), "Message", System.currentTimeMillis()));
            }
            case "/Friends.svc/json/MotivateFriend":
                return motivate(p);
            case "/Friends.svc/json/GetNewsFeed":
                return newsFeed(byId(p), p);
            case "/Friends.svc/json/GetFriendsList": {
                List<Object> list = new ArrayList<Object>();
                for (String guid : byId(p).friends) list.add(friend(guid));
                return ok(page("Friends", list, p.get("pageNum"), p.get("itemsPerPage")));
            }
            case "/Friends.svc/json/GetFriendInfo":
                return ok(friend(p.get("friendProfileGUID")));
            case "/Friends.svc/json/InviteFriendPreview": {
                Account a = byGuid(p.get("profileGuid"));
                Map<String, Object> invite = obj(data.get("Invite"));
                return ok(map("Subject", invite.get("Subject"),
                        "Body", String.format((String) invite.get("Body"), a.name(), getUrl() + "invite/" + a.guid)));
            }
            case "/Friends.svc/json/RemoveFriend": {
                Account a = byId(p);
                if (!a.friends.remove(p.get("friendProfileGuid"))) throw new Refused("This person is not on your friends list.");
                a.updated = System.currentTimeMillis();
                return ok(map("FriendProfileGuid", p.get("friendProfileGuid")));
            }
            default:
                return null;
        }
    }

    // Replies

    private static String reply(int code, String str, String packets, String message) {
        return Json.write(map("ResultPackets", packets, "ResultStr", str, "ReturnCode", code, "Message", message));
    }

    private static String ok(Object packets) {
        return reply(1, "Success", Json.write(packets), "");
    }

    // Accounts

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    private Account account(String email, String password, String first, String last) {
        Account a = new Account();
        a.id = nextId++;
        a.guid = UUID.randomUUID().toString();
        a.email = email.trim();
        a.password = password;
        a.first = first;
        a.last = last;
        a.friends.addAll(friends.keySet());
        a.updated = System.currentTimeMillis();
        accounts.put(key(email), a);
        return a;
    }

    private Account byId(Map<String, String> p) {
        String id = p.containsKey("profileId") ? p.get("profileId") : p.get("ProfileId");
        for (Account a : accounts.values()) if (String.valueOf(a.id).equals(id)) return a;
        throw new Refused("Unknown profile " + id);
    }

    private Account byGuid(String guid) {
        for (Account a : accounts.values()) if (a.guid.equals(guid)) return a;
        throw new Refused("Unknown profile " + guid);
    }

    private static String decrypt(String password) {
        try {
            return password == null ? "" : CryptHelper.decrypt(password, COMMON_KEY);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private String login(Map<String, String> p) {
        Account a = accounts.get(key(p.get("username")));
        if (a == null || !a.password.equals(decrypt(p.get("password")))) throw new Refused("Invalid email address or password.");
        Map<String, Object> m = map("ProfileId", a.id, "ProfileGUID", a.guid, "FirstName", a.first, "LastName", a.last,
                "LastUpdateTimestamp", jsonDate(a.updated));
        if (a.plan != null) {
            m.put("MealPlan", mealPlan(a, a.start, num(plans.get("DaysPerReply"))));
            m.put("Plan", planAnswers(a));
        }
        m.put("Messages", messages(a));
        m.put("Badges", badges(a));
        m.put("Journals", journals(a, a.journals, 0));
        return ok(m);
    }

    private String register(Map<String, String> p) {
        String email = p.get("username"), password = decrypt(p.get("password"));
        String problem = email == null || !email.contains("@") ? "Please enter a valid email address."
                : accounts.containsKey(key(email)) ? "An account already uses this email address."
                : password.isEmpty() ? "Please enter a password." : null;
        if (problem != null) return reply(6, "Failure", Json.write(Arrays.asList(map("FriendlyDescription", problem))), problem);
        Account a = account(email, password, p.get("firstName"), p.get("lastName"));
        return ok(map("ProfileId", a.id, "ProfileGUID", a.guid, "FirstName", a.first, "LastName", a.last));
    }

    // Plans and meals

    private Account planOf(Account a) {
        if (a.plan == null) throw new Refused("There is no meal plan for this profile.");
        return a;
    }

    private String createPlan(Map<String, String> p, int type) {
        Account a = byId(p);
        int mealType = 0;
        for (Object t : list(data.get("MealTypes"))) {
            if (obj(t).get("Key").equals(p.get("MealType"))) mealType = num(obj(t).get("MealTypeId"));
        }
        if (mealType == 0) throw new Refused("Unknown meal type " + p.get("MealType"));
        LocalDate start = type == 1 && p.get("StartDate") != null ? day(p.get("StartDate")) : LocalDate.now();
        int days, calories;
        if (type == 1) {
            days = num(plans.get("ChallengeDays"));
            calories = num(plans.get("ChallengeCalories"));
        } else {
            calories = calories(p, type == 4 ? 0 : num(plans.get("LossDeficit")));
            int loss = num(p.get("CurrentWeight")) - num(p.get("GoalWeight"));
            int perWeek = num(plans.get("LossPerWeek"));
            days = type == 2 ? 7 * (loss > 0 ? (loss + perWeek - 1) / perWeek : num(plans.get("DefaultWeeks")))
                    : type == 3 ? (int) ChronoUnit.DAYS.between(start, day(p.get("EventDate"))) + 1
                    : 7 * num(plans.get("MaintenanceWeeks"));
            if (days < 1) throw new Refused("The event date has to be after today.");
        }
        a.plan = new HashMap<String, String>(p);
        a.planType = type;
        a.mealTypeId = mealType;
        a.calories = calories;
        a.start = start;
        a.end = start.plusDays(days - 1);
        a.days.clear();
        a.plans++;
        earn(a);
        return ok(mealPlan(a, start, Math.min(days, num(plans.get("DaysPerReply")))));
    }

    /** Daily calories by the Mifflin-St Jeor rate times the activity factor, less the deficit. */
    private int calories(Map<String, String> p, int deficit) {
        double kg = num(p.get("CurrentWeight")) * 0.4536, cm = num(p.get("CurrentHeight")) * 2.54, factor = 1.2;
        if (kg <= 0 || cm <= 0) return num(plans.get("DefaultCalories"));
        LocalDate birth = p.get("BirthDate") == null ? null : day(p.get("BirthDate"));
        int age = birth == null ? 30 : Period.between(birth, LocalDate.now()).getYears();
        for (Object t : list(data.get("PalTypes"))) {
            if (String.valueOf(obj(t).get("PalId")).equals(p.get("PalId"))) factor = ((Number) obj(t).get("Factor")).doubleValue();
        }
        double rate = 10 * kg + 6.25 * cm - 5 * age + ("M".equalsIgnoreCase(p.get("Gender")) ? 5 : -161);
        long level = Math.round((rate * factor - deficit) / 100) * 100;
        return (int) Math.max(num(plans.get("MinCalories")), Math.min(num(plans.get("MaxCalories")), level));
    }

    /** The plan's answers as the app reads them back after a login (DataProvider.parsePlanAndAnswers). */
    private Map<String, Object> planAnswers(Account a) {
        Map<String, Object> m = map("PlanTypeId", a.planType, "Gain", a.plan.containsKey("Gain") ? a.plan.get("Gain") : "",
                "MealType", a.mealTypeId + " - " + a.plan.get("MealType"), "StartDate", jsonDate(millis(a.start)));
        for (String k : new String[]{"CurrentWeight", "CurrentHeight", "GoalWeight", "Gender", "PalId", "EventTypeId"}) {
            if (a.plan.get(k) != null) m.put(k, a.plan.get(k));
        }
        for (String k : new String[]{"BirthDate", "EventDate"}) {
            LocalDate d = a.plan.get(k) == null ? null : day(a.plan.get(k));
            m.put(k, d == null ? "" : jsonDate(millis(d)));
        }
        return m;
    }

    /** The plan with the asked number of its days from the given day on. */
    private Map<String, Object> mealPlan(Account a, LocalDate from, int count) {
        List<Object> days = new ArrayList<Object>();
        for (LocalDate d = from; d.isBefore(from.plusDays(count)) && !d.isAfter(a.end); d = d.plusDays(1)) {
            if (!d.isBefore(a.start)) days.add(mealDay(a, d));
        }
        return map("CaloriesLevel", a.calories, "StartDate", d(a.start), "EndDate", d(a.end), "MealPlanDays", days);
    }

    private Map<String, Object> mealDay(Account a, LocalDate d) {
        int[] ids = mealIds(a, d);
        List<Object> list = new ArrayList<Object>();
        List<Object> times = list(data.get("MealTimes"));
        for (int k = 0; k < ids.length; k++) list.add(meal(meals.get(ids[k]), obj(times.get(k)), a.mealTypeId, false));
        return map("CalendarDate", d.format(CALENDAR), "Meals", list);
    }

    /** The day's meal for each meal time: the day's turn through the fitting meals, or the swapped-in one. */
    private int[] mealIds(Account a, LocalDate d) {
        int[] ids = a.days.get(d);
        if (ids == null) {
            List<Object> times = list(data.get("MealTimes"));
            ids = new int[times.size()];
            int n = (int) ChronoUnit.DAYS.between(a.start, d);
            for (int k = 0; k < ids.length; k++) {
                List<Integer> fit = new ArrayList<Integer>();
                for (Map<String, Object> m : meals.values()) {
                    if (fits(m, a.mealTypeId, (String) obj(times.get(k)).get("SwapTag"))) fit.add(num(m.get("Id")));
                }
                ids[k] = fit.get(Math.floorMod(n + k, fit.size()));
            }
            a.days.put(d, ids);
        }
        return ids;
    }

    private static boolean fits(Map<String, Object> meal, int mealTypeId, String tag) {
        return meal.get("SwapTag").equals(tag) && list(meal.get("MealTypes")).contains((long) mealTypeId);
    }

    private Map<String, Object> meal(int id) {
        if (!meals.containsKey(id)) throw new Refused("Unknown meal " + id);
        return meals.get(id);
    }

    private Map<String, Object> mealTime(int id) {
        for (Object t : list(data.get("MealTimes"))) if (num(obj(t).get("MealTimeId")) == id) return obj(t);
        throw new Refused("Unknown meal time " + id);
    }

    /**
     * A meal as plan days carry it (Meal.fromJSON), or as GetMealDetail sends it: the keys that
     * MealActivity renames (MealId, MealTitle, CaloriesCount, Name, Quantity) and no meal time or type.
     */
    private Map<String, Object> meal(Map<String, Object> meal, Map<String, Object> time, int mealTypeId, boolean detail) {
        List<Object> items = new ArrayList<Object>();
        int[] sums = new int[4];
        String[] facts = {"Calories", "Protein", "Carbs", "Fat"};
        boolean products = true;
        for (Object o : list(meal.get("Ingredients"))) {
            int qty = num(list(o).get(1));
            Map<String, Object> ing = ingredients.get(num(list(o).get(0)));
            for (int f = 0; f < 4; f++) sums[f] += qty * num(ing.get(facts[f]));
            products &= ing.containsKey("DetailPageUrl");
            items.add(map("Id", ing.get("Id"), detail ? "Name" : "ItemName", ing.get("Title"), detail ? "Quantity" : "UnitQuantity", qty,
                    "Unit", ing.get("Unit"), "IngredientSelteTraProductDetailPageUrl", str(ing.get("DetailPageUrl")),
                    "IngredientSelteTraProductDescription", str(ing.get("Description"))));
        }
        Map<String, Object> m = detail ? map("MealId", meal.get("Id"), "MealTitle", meal.get("Title"), "CaloriesCount", sums[0])
                : map("id", meal.get("Id"), "Title", meal.get("Title"), "TotalCalories", sums[0], "MealTimeId", time.get("MealTimeId"),
                "MealTimeTitle", time.get("Title"), "DietPlanItem", time.get("Title"), "DietPlanItemsId", time.get("MealTimeId"),
                "MealIntakeId", time.get("MealTimeId"), "MealTypeId", mealTypeId, "SwapTag", meal.get("SwapTag"));
        for (int f = 1; f < 4; f++) m.put(facts[f], sums[f]);
        m.put("Recipe", meal.get("Recipe"));
        m.put("IsOnlySelteTra", products);
        m.put("Ingredients", items);
        return m;
    }

    private String getMeals(Map<String, String> p) {
        Map<String, Object> time = mealTime(num(p.get("mealPosition")));
        String title = p.get("title") == null ? "" : p.get("title").toLowerCase();
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> m : meals.values()) {
            if (fits(m, num(p.get("mealTypeId")), p.get("mealTagIds")) && ((String) m.get("Title")).toLowerCase().contains(title)) {
                list.add(meal(m, time, num(p.get("mealTypeId")), false));
            }
        }
        return ok(page("meals", list, p.get("page"), p.get("mealsPerPage")));
    }

    private String swapMeal(Map<String, String> p) {
        Account a = planOf(byId(p));
        LocalDate d = day(p.get("Date"));
        if (d.isBefore(a.start) || d.isAfter(a.end)) throw new Refused("The day is not in the plan.");
        int[] ids = mealIds(a, d);
        int old = num(p.get("MealId")), slot = -1;
        List<Object> times = list(data.get("MealTimes"));
        for (int k = 0; k < ids.length; k++) {
            boolean named = num(obj(times.get(k)).get("MealTimeId")) == num(p.get("DietPlanTypeId"));
            if (ids[k] == old && (slot < 0 || named)) slot = k;
        }
        if (slot < 0) throw new Refused("That meal is not on the plan that day.");
        Map<String, Object> meal = meal(num(p.get("NewMealId")));
        if (!fits(meal, a.mealTypeId, (String) obj(times.get(slot)).get("SwapTag"))) throw new Refused("That meal cannot replace this one.");
        ids[slot] = num(meal.get("Id"));
        a.swaps++;
        earn(a);
        return ok(mealDay(a, d));
    }

    private String shoppingList(Map<String, String> p) {
        Account a = planOf(byId(p));
        LocalDate from = day(p.get("startingDate"));
        Map<Integer, Integer> totals = new LinkedHashMap<Integer, Integer>();
        Map<Integer, List<Object>> usedIn = new HashMap<Integer, List<Object>>();
        for (LocalDate d = from; d.isBefore(from.plusDays(num(p.get("numDays")))); d = d.plusDays(1)) {
            if (d.isBefore(a.start) || d.isAfter(a.end)) continue;
            for (int id : mealIds(a, d)) {
                for (Object o : list(meals.get(id).get("Ingredients"))) {
                    int ing = num(list(o).get(0));
                    totals.put(ing, (totals.containsKey(ing) ? totals.get(ing) : 0) + num(list(o).get(1)));
                    if (!usedIn.containsKey(ing)) usedIn.put(ing, new ArrayList<Object>());
                    if (!usedIn.get(ing).contains(id)) usedIn.get(ing).add(id);
                }
            }
        }
        List<Object> items = new ArrayList<Object>();
        for (Map.Entry<Integer, Integer> e : totals.entrySet()) {
            Map<String, Object> ing = ingredients.get(e.getKey());
            items.add(map("Id", e.getKey(), "ItemName", ing.get("Title"), "UnitQuantity", e.getValue(), "Unit", ing.get("Unit"),
                    "IngredientSelteTraProductDetailPageUrl", str(ing.get("DetailPageUrl")), "MealIds", usedIn.get(e.getKey())));
        }
        return ok(map("StartingDate", d(from), "NumDays", num(p.get("numDays")), "ShoppingItems", items));
    }

    // Journals and progress

    private String updateJournal(Map<String, String> p) {
        Account a = byId(p);
        LocalDate d = day(p.get("planDay"));
        long now = System.currentTimeMillis();
        long[] old = a.journals.get(d);
        a.journals.put(d, new long[]{num(p.get("weight")), num(p.get("moodId")), num(p.get("palId")), old == null ? now : old[3], now});
        a.updated = now;
        earn(a);
        return ok(progress(a, d));
    }

    private List<Object> journals(Account a, Map<LocalDate, long[]> range, long updatedSince) {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<LocalDate, long[]> e : range.entrySet()) {
            long[] j = e.getValue();
            if (j[4] < updatedSince) continue;
            list.add(map("JSONDate", jsonDate(millis(e.getKey())), "JSONCreateDate", jsonDate(j[3]), "JSONUpdateDate", jsonDate(j[4]),
                    "Weight", j[0], "MoodId", j[1], "PalId", j[2], "Progress", progress(a, e.getKey())));
        }
        return list;
    }

    /** The week up to the day: mean mood and activity, and the pounds lost since the plan's start. */
    private Map<String, Object> progress(Account a, LocalDate d) {
        long mood = 0, pal = 0, n = 0;
        for (long[] j : a.journals.subMap(d.minusDays(6), true, d, true).values()) {
            mood += j[1];
            pal += j[2];
            n++;
        }
        return map("GeneralMoodId", n == 0 ? 0 : Math.round((double) mood / n), "GeneralPalId", n == 0 ? 0 : Math.round((double) pal / n),
                "ProgressVal", lost(a, d));
    }

    private int lost(Account a, LocalDate d) {
        Map.Entry<LocalDate, long[]> last = a.journals.floorEntry(d);
        if (last == null) return 0;
        int start = a.plan == null ? 0 : num(a.plan.get("CurrentWeight"));
        return (int) ((start > 0 ? start : a.journals.firstEntry().getValue()[0]) - last.getValue()[0]);
    }

    // Badges and messages

    /** All badges, or those the account has earned. */
    private List<Object> badges(Account a) {
        List<Object> list = new ArrayList<Object>();
        for (Object o : list(data.get("Badges"))) {
            Map<String, Object> b = obj(o);
            int id = num(b.get("BadgeId"));
            if (a != null && !a.badges.containsKey(id)) continue;
            Map<String, Object> m = map("BadgeId", id, "BadgeName", b.get("BadgeName"), "BadgeDescription", b.get("BadgeDescription"),
                    "BadgeEarnedImageName", "badge" + id + "_earned.png", "BadgeUnEarnedImageName", "badge" + id + "_unearned.png");
            if (a != null) m.put("EarnedDate", jsonDate(a.badges.get(id)));
            list.add(m);
        }
        return list;
    }

    /** Earns every badge whose rule (a count of plans, journals, swaps, motivations, posts or pounds lost) is met. */
    private void earn(Account a) {
        a.updated = System.currentTimeMillis();
        for (Object o : list(data.get("Badges"))) {
            Map<String, Object> b = obj(o);
            String rule = (String) b.get("Rule");
            int have = rule.equals("plans") ? a.plans : rule.equals("journals") ? a.journals.size() : rule.equals("swaps") ? a.swaps
                    : rule.equals("motivations") ? a.motivations : rule.equals("posts") ? a.posts
                    : a.journals.isEmpty() ? 0 : lost(a, a.journals.lastKey());
            if (have >= num(b.get("Count")) && !a.badges.containsKey(num(b.get("BadgeId")))) a.badges.put(num(b.get("BadgeId")), a.updated);
        }
    }

    /** Today's tip while a plan runs, and a milestone for each badge not yet announced. */
    private List<Object> messages(Account a) {
        List<Object> list = new ArrayList<Object>();
        LocalDate today = LocalDate.now();
        List<Object> tips = list(data.get("Tips"));
        if (a.plan != null && !today.isBefore(a.start) && !today.isAfter(a.end)) {
            int n = (int) (ChronoUnit.DAYS.between(a.start, today) % tips.size());
            list.add(map("MessageID", 100 + n, "MessageType", "ACTIVITY", "MessageText", tips.get(n), "CTALink", "", "CTAText", ""));
        }
        for (Object o : badges(a)) {
            int id = num(obj(o).get("BadgeId"));
            if (a.told.contains(id)) continue;
            a.told.add(id);
            list.add(map("MessageID", 200 + id, "MessageType", "MILESTONE", "MessageText",
                    String.format((String) data.get("Milestone"), obj(o).get("BadgeName")), "CTALink", "", "CTAText", ""));
        }
        return list;
    }

    // Feed and friends

    private Map<String, Object> post(String guid, String author, String text, String type, long at) {
        Map<String, Object> m = map("NewsId", nextNews++, "AuthorProfileGuid", guid, "AuthorFullName", author, "Message", text,
                "FeedType", type, "FBShare", false, "JSONPostedDate", jsonDate(at));
        feed.add(new Object[]{at, guid, m});
        return m;
    }

    private String motivate(Map<String, String> p) {
        Account a = byGuid(p.get("profileGuid"));
        String guid = p.get("friendProfileGuid");
        Object text = obj(data.get("Motivations")).get(p.get("motivationType"));
        if (!a.friends.contains(guid)) throw new Refused("This person is not on your friends list.");
        if (text == null) throw new Refused("Unknown motivation " + p.get("motivationType"));
        a.motivations++;
        earn(a);
        return ok(post(a.guid, a.name(), String.format((String) text, a.name(), friend(guid).get("FriendName")),
                p.get("motivationType"), System.currentTimeMillis()));
    }

    /** The account's own entries, which it may share, and its friends', newest first. */
    private String newsFeed(Account a, Map<String, String> p) {
        List<Object[]> mine = new ArrayList<Object[]>();
        for (Object[] e : feed) if (e[1].equals(a.guid) || a.friends.contains(e[1])) mine.add(e);
        Collections.sort(mine, (x, y) -> Long.compare((Long) y[0], (Long) x[0]));
        List<Object> list = new ArrayList<Object>();
        for (Object[] e : mine) {
            Map<String, Object> m = new LinkedHashMap<String, Object>(obj(e[2]));
            m.put("Pos", list.size());
            m.put("IsSelf", e[1].equals(a.guid));
            m.put("FBShare", e[1].equals(a.guid));
            list.add(m);
        }
        return ok(page("NewsFeeds", list, p.get("pageNum"), p.get("itemsPerPage")));
    }

    private Map<String, Object> friend(String guid) {
        Map<String, Object> f = friends.get(guid);
        if (f == null) throw new Refused("Unknown friend " + guid);
        StringBuilder badges = new StringBuilder();
        for (Object b : list(f.get("Badges"))) badges.append(badges.length() > 0 ? ", " : "").append(b);
        return map("FriendProfileGuid", guid, "FriendName", f.get("FirstName") + " " + f.get("LastName"), "FriendGoal", f.get("Goal"),
                "Badges", badges.length() == 0 ? null : badges.toString());
    }

    // Helpers

    private static Map<String, Object> page(String key, List<Object> all, String pageNum, String perPage) {
        int per = Math.max(1, num(perPage)), from = Math.min(all.size(), (Math.max(1, num(pageNum)) - 1) * per);
        return map(key, new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + per))),
                "TotalPages", (all.size() + per - 1) / per, "TotalCount", all.size());
    }

    /** A day the app sent: "MM/dd/yyyy", "M/d/yyyy" or a JSON date. */
    private static LocalDate day(String s) {
        if (s == null || s.trim().isEmpty()) throw new Refused("A date is missing.");
        if (s.startsWith("/Date(")) {
            return new java.util.Date(Long.parseLong(s.replaceAll("^/Date\\((-?\\d+).*", "$1"))).toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDate();
        }
        return LocalDate.parse(s.trim(), CALENDAR);
    }

    private static String d(LocalDate day) {
        return day.format(WEB);
    }

    private static long millis(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** "/Date(ms+hhmm)/" with this zone's offset, as ConverterHelper reads JSON and server dates. */
    private static String jsonDate(long ms) {
        int min = TimeZone.getDefault().getOffset(ms) / 60000;
        return String.format("/Date(%d%s%02d%02d)/", ms, min < 0 ? "-" : "+", Math.abs(min) / 60, Math.abs(min) % 60);
    }

    private static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        String s = o == null ? "" : o.toString().trim();
        return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = StandInService.class.getResourceAsStream(name);
        if (in == null) throw new IOException("missing " + name);
        return read(in);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
