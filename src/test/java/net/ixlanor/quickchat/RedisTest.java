package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.fppt.jedismock.RedisServer;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

class RedisTest {

    @TempDir
    Path folder;

    private RedisServer redis;

    @BeforeEach
    void startRedis() throws Exception {
        // The mock binds a port of its own, and the tests read that port with getBindPort instead
        // of assuming one.
        redis = RedisServer.newRedisServer().start();
    }

    @AfterEach
    void stopRedis() throws Exception {
        redis.stop();
    }

    private StandIn server(String name, int port) throws Exception {
        // The config has to exist before the StandIn constructor runs, because the constructor
        // enables the plug-in, which reads it.
        Path serverFolder = folder.resolve(name);
        StandIn.write(serverFolder.resolve("plugins/Quickchat/config.yml"),
            "redis:\n  enabled: true\n  host: localhost\n  port: " + port + "\n  channel: test\n");
        return new StandIn(serverFolder, true);
    }

    @Test
    void broadcastsAndSnapshotsReachTheOtherServer() throws Exception {
        try (StandIn first = server("first", redis.getBindPort()); StandIn second = server("second", redis.getBindPort())) {
            assertTrue(first.output().contains("Connected to Redis on channel test"), first.output());
            second.run("join Alex");
            // The sender prints nothing at once, and even its own console line comes back later on
            // another thread, which is why the line is awaited.
            assertTrue(first.run("say hi").isEmpty());
            first.await("[console] §c§l[SERVER] §ehi");
            second.await("[Alex] §c§l[SERVER] §ehi");

            first.run("join Steve", "give Steve DIAMOND_SWORD 1 sharpness:5");
            // The snapshot id is taken from the chat line that the <inv> placeholder produced on
            // the first server.
            String id = ChatItemTest.snapshotId(first.run("chat Steve look <inv>"));
            String view = "";
            // The snapshot reaches the second server on another thread, so the view command is
            // retried after one tick up to 50 times until an inventory opens. The asserts then
            // check what the last try printed.
            for (int tries = 0; tries < 50 && !view.contains("opened"); tries++) {
                view = second.run("wait 1", "chat Alex /qcview " + id);
            }
            assertTrue(view.contains("[Alex] opened inventory '§8Steve's Inventory' (54 slots)"), view);
            assertTrue(view.contains("[Alex]   slot 27: DIAMOND_SWORD x1 sharpness:5"), view);
        }
    }

    @Test
    void unknownMaterialsFromANewerServerGetAFallback() throws Exception {
        try (StandIn server = server("server", redis.getBindPort()); Jedis jedis = new Jedis("localhost", redis.getBindPort())) {
            server.run("join Alex");
            // A hand-built message whose data field is itself JSON, escaped inside the outer
            // string. Its inner slots name materials that the stub Material enum lacks, and the
            // middle slot is null.
            jedis.publish("test", "{\"type\":\"snapshot\",\"server\":\"other\",\"id\":\"abc\",\"player\":\"Zed\",\"enderChest\":true,"
                + "\"data\":\"{\\\"p\\\":\\\"Zed\\\",\\\"ec\\\":true,\\\"c\\\":[{\\\"m\\\":\\\"NETHERITE_SWORD\\\",\\\"a\\\":1},null,"
                + "{\\\"m\\\":\\\"SOME_NEW_BLOCK\\\",\\\"a\\\":2,\\\"l\\\":[\\\"old lore\\\"]}]}\"}");
            String view = "";
            for (int tries = 0; tries < 50 && !view.contains("opened"); tries++) {
                view = server.run("wait 1", "chat Alex /qcview abc");
            }
            // The unknown sword falls back to DIAMOND_SWORD and the unknown block falls back to
            // STONE. In both cases the name shows the original material, and a lore line naming it
            // goes ahead of any lore the item had.
            assertTrue(view.contains("[Alex]   slot 0: DIAMOND_SWORD x1 '§c[?] §fNETHERITE SWORD' lore "
                + "[§7(Higher version item: §eNETHERITE_SWORD§7)]"), view);
            assertTrue(view.contains("[Alex]   slot 2: STONE x2 '§c[?] §fSOME NEW BLOCK' lore "
                + "[§7(Higher version item: §eSOME_NEW_BLOCK§7), old lore]"), view);
        }
    }

    @Test
    void unreachableRedisLeavesTheServerOnItsOwn() throws Exception {
        // Binding port 0 and then closing the socket gives a port with nothing listening on it at
        // that moment.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (StandIn server = server("server", closedPort)) {
            assertTrue(server.output().contains("WARNING Could not connect to Redis, running without it"), server.output());
            server.run("join Steve");
            // Without Redis the broadcast is delivered locally and right away, so no await is
            // needed.
            assertTrue(server.run("say hi").contains("[Steve] §c§l[SERVER] §ehi"));
        }
    }
}
