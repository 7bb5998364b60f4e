package jp.co.welrirel.exapps.deskapp.engine.common;

import jp.co.welrirel.lib.display.Vector3;

/**
 * Pool class is used to release unnecessary objects and reuse them. A simple
 * technique of using stack-like object pool is used here.
 *
 */
public class Pools {
    /**
     * プールの要素数.
     */
    private static final int TEXTURE_POOL_SIZE = 1024;

    /** プールクラス. */
    private ObjectStack<Vector3> primaryPool;
    /** プールクラス. */
    private ObjectStack<Vector3> secondaryPool;

    /**
     * コンストラクタ.<br>各プールを初期化します。
     */
    public Pools() {
        initPools();
    }

    /**
     * 個数分の配列を作り、それをStackオブジェクトに格納するファクトリー.<br>
     * 予め生成したオブジェクトを格納したプールであり、
     * オブジェクトプールを持つことで動的な生成を防止する。
     *
     * @param numObjects 生成するオブジェクトの個数です。
     * @return 生成されたオブジェクトを含むStackオブジェクトです。
     *
     */
    public static ObjectStack<Vector3> createPool(
        final int numObjects) {
        // All objects are allocated up front; a negative count throws NegativeArraySizeException.
        Vector3[] objects = new Vector3[numObjects];
        for (int i = 0; i < numObjects; i++) {
            objects[i] = new Vector3();
        }
        return new ObjectStack<Vector3>(objects);
    }

    /**
     * 各プールオブジェクトを初期化します。
     *
     */
    private void initPools() {
        // Each pool holds 1024 preallocated Vector3 instances, 2048 in all.
        primaryPool = createPool(TEXTURE_POOL_SIZE);
        secondaryPool = createPool(TEXTURE_POOL_SIZE);
    }

    /**
     * Secondaryプールを取り出します。
     *
     * @return Secondaryプールです。
     *
     */
    public ObjectStack<Vector3> getSecondaryPool() {
        return secondaryPool;
    }

    /**
     * Primaryプールを取り出します。
     *
     * @return Primaryプールです。
     *
     */
    public ObjectStack<Vector3> getPrimaryPool() {
        return primaryPool;
    }
}
