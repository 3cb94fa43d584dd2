/*
 * Puts three text values into a Parameters set, then reads them back through typed getters that
 * parse the text into an int, an int array and a JSON object, and prints values worked out from
 * each.
 */
import java.util.Arrays;

import org.json.JSONObject;

import com.zoho.yali.core.state.Parameters;

/**
 * Builds a Parameters set from a few text values and prints what some getters read back.
 */
public class ParametersExample {

  public static void main(String[] args) {
    Parameters params = Parameters.builder()
        .addParameter("pageSize", "25")
        .addParameter("ids", "3\n5\t8")
        .addParameter("filter", "{\"status\": \"open\", \"limit\": 10}")
        .build();

    int pageSize = params.getAsPrimitiveInt("pageSize");
    // Yields {3, 5, 8}, because the text is split at the newline and at the tab.
    int[] ids = params.getAsPrimitiveIntArray("ids");
    JSONObject filter = params.getAsJSONObject("filter");

    System.out.println("pageSize * 2 = " + pageSize * 2);
    System.out.println("ids = " + Arrays.toString(ids) + ", sum = " + Arrays.stream(ids).sum());
    System.out.println("filter.status = " + filter.getString("status") + ", filter.limit = " + filter.getInt("limit"));
  }
}
