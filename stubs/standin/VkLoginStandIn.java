package standin;

import android.content.Intent;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for VK's log-in page: the answer it gives VK's log-in activity after the user of
 * stubs/standin/vk-data.json has signed in.
 */
public final class VkLoginStandIn {
    private VkLoginStandIn() {
    }

    public static Intent answer() throws Exception {
        long userId = new JSONObject(new String(Files.readAllBytes(ServerStandIn.VK_DATA), StandardCharsets.UTF_8)).getLong("user_id");
        return new Intent().putExtra("extra-token-data",
                "access_token=standin-token-" + userId + "&user_id=" + userId + "&expires_in=0&https_required=0");
    }
}
