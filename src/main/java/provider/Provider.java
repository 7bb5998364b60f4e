package provider;

import androidx.annotation.l1_2;

@l1_2
public interface Provider {
    interface Producer<T> {
        T create();
    }

    <T> T provide(Producer<T> producer);
}
