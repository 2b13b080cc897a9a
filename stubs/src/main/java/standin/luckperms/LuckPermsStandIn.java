// Stand-in for the LuckPerms mod: users with a primary group and inherited groups, groups by name, served through the real API;
// its command only as /lp user <player> parent add|remove <group>.
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public final class LuckPermsStandIn {
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    /**
     * Every method of this QueryOptions throws except equals, hashCode, toString and default
     * methods. LuckPerms' own carries the query's mode, contexts and flags.
     */
    private final QueryOptions query = proxy(QueryOptions.class, Map.of());
    private final LuckPerms api;

    private LuckPermsStandIn() {
        group("default");
        // Users live only in memory. loadUser makes one on first use and keeps the first name it
        // was given, and saveUser stores nothing. LuckPerms loads and saves users through its
        // storage.
        UserManager userManager = proxy(UserManager.class, Map.of(
                "loadUser", a -> CompletableFuture.completedFuture(
                        users.computeIfAbsent((UUID) a[0], id -> user(id, (String) a[1]))),
                "getUser", a -> users.get((UUID) a[0]),
                "saveUser", a -> CompletableFuture.completedFuture(null),
                "cleanupUser", a -> users.remove(((User) a[0]).getUniqueId())));
        GroupManager groupManager = proxy(GroupManager.class, Map.of(
                "createAndLoadGroup", a -> CompletableFuture.completedFuture(group((String) a[0])),
                "getLoadedGroups", a -> Set.copyOf(groups.values()),
                "deleteGroup", a -> {
                    groups.remove(((Group) a[0]).getName());
                    return CompletableFuture.completedFuture(null);
                }));
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, Map.of("forInheritance", a -> inheritanceBuilder()));
        api = proxy(LuckPerms.class, Map.of(
                "getUserManager", a -> userManager,
                "getGroupManager", a -> groupManager,
                "getNodeBuilderRegistry", a -> builders));
    }

    /** The registered stand-in; like the LuckPerms mod, it loads each player's user as the player logs in. */
    private static LuckPermsStandIn current;

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerEvent.PlayerLoggedInEvent e) -> {
            LuckPermsStandIn lp = current;
            if (lp != null) lp.api.getUserManager().loadUser(e.getEntity().m_20148_(), e.getEntity().m_36316_().getName());
        });
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(Commands.m_82127_("lp")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("user").then(Commands.m_82129_("player", StringArgumentType.word())
                        .then(Commands.m_82127_("parent")
                                .then(Commands.m_82127_("add").then(Commands.m_82129_("group", StringArgumentType.word())
                                        .executes(c -> parent(c, true))))
                                .then(Commands.m_82127_("remove").then(Commands.m_82129_("group", StringArgumentType.word())
                                        .executes(c -> parent(c, false)))))))));
    }

    /** /lp user <player> parent add|remove <group>: a loaded user's parent groups; add makes the group where it is missing. */
    private static int parent(CommandContext<CommandSourceStack> c, boolean add) {
        LuckPermsStandIn lp = current;
        String name = StringArgumentType.getString(c, "player");
        String group = StringArgumentType.getString(c, "group").toLowerCase(Locale.ROOT);
        // Only users loaded in this process are found. LuckPerms' command also takes a UUID and
        // loads offline users from storage.
        User user = lp == null ? null : lp.users.values().stream()
                .filter(u -> u.getUsername().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (user == null) {
            c.getSource().m_81352_(Component.m_237113_("No loaded user called " + name + "."));
            return 0;
        }
        // add creates a missing group. LuckPerms refuses to add a parent group that does not
        // exist.
        if (add) lp.group(group);
        InheritanceNode node = InheritanceNode.builder(group).build();
        boolean changed = (add ? user.data().add(node) : user.data().remove(node)).wasSuccessful();
        String text = !changed ? name + (add ? " already inherits from " : " does not inherit from ") + group + "."
                : name + (add ? " now inherits from " : " no longer inherits from ") + group + ".";
        c.getSource().m_288197_(() -> Component.m_237113_(text), false);
        return changed ? 1 : 0;
    }

    /** Makes a fresh stand-in LuckPerms the API's provider (LuckPermsProvider.get()) and returns it. */
    public static LuckPerms register() {
        current = new LuckPermsStandIn();
        provider("register", current.api);
        return current.api;
    }

    /** Removes the provider again: LuckPermsProvider.get() throws IllegalStateException. */
    public static void unregister() {
        current = null;
        provider("unregister");
    }

    // LuckPermsProvider's register/unregister are package-private; the LuckPerms mod calls them from inside.
    private static void provider(String name, Object... args) {
        try {
            Method m = name.equals("register")
                    ? LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Group group(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return groups.computeIfAbsent(key, k -> proxy(Group.class, Map.of(
                "getName", a -> k, "getFriendlyName", a -> k)));
    }

    /** A user whose primary group is default; its inheritance nodes name its parent groups. */
    private User user(UUID id, String name) {
        Set<String> parents = new TreeSet<>(Set.of("default"));
        NodeMap data = proxy(NodeMap.class, Map.of(
                "add", a -> a[0] instanceof InheritanceNode n && parents.add(n.getGroupName().toLowerCase(Locale.ROOT))
                        ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS,
                "remove", a -> a[0] instanceof InheritanceNode n && parents.remove(n.getGroupName().toLowerCase(Locale.ROOT))
                        ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS));
        return proxy(User.class, Map.of(
                "getUniqueId", a -> id,
                "getUsername", a -> name,
                "getPrimaryGroup", a -> "default",
                "getQueryOptions", a -> query,
                "data", a -> data,
                "getInheritedGroups", a -> parents.stream().map(groups::get).filter(Objects::nonNull).toList()));
    }

    private Object inheritanceBuilder() {
        String[] group = {null};
        Object[] self = {null};
        self[0] = proxy(InheritanceNode.Builder.class, Map.of(
                "group", a -> {
                    group[0] = a[0] instanceof Group g ? g.getName() : (String) a[0];
                    return self[0];
                },
                "build", a -> proxy(InheritanceNode.class, Map.of(
                        "getGroupName", b -> group[0],
                        "getKey", b -> "group." + group[0],
                        "getValue", b -> true))));
        return self[0];
    }

    /** An implementation of {@code type} answering the named methods; every other method throws. */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        InvocationHandler h = (self, m, a) -> {
            Function<Object[], Object> f = methods.get(m.getName());
            if (f != null) return f.apply(a);
            return switch (m.getName()) {
                case "equals" -> self == a[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName() + methods.keySet();
                default -> {
                    if (m.isDefault()) yield InvocationHandler.invokeDefault(self, m, a);
                    // Any API method not named here and without a default body throws, whereas the
                    // real API implements them all.
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
                }
            };
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h));
    }
}
