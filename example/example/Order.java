package example;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * An order of the example application, mapped to a partition by the hash of its number.
 */
@Managed
@Key(name = "ByNumber", fields = "number", unique = true)
public class Order {

    final long number;

    public Order(@KeyField(fieldName = "number") long number) {
        this.number = number;
    }
}
