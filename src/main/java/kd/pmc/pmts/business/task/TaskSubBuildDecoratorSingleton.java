/*
 * Keeps one shared registry, reached through getSingleInstance, that maps an entity key to its
 * decorator class names in a concurrent map.
 */
package kd.pmc.pmts.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务子横道（计划、基线）构建装饰器的注册表，按实体登记装饰器类名。
 */
public class TaskSubBuildDecoratorSingleton {
    private static final TaskSubBuildDecoratorSingleton INSTANCE = new TaskSubBuildDecoratorSingleton();
    private final Map<String, List<String>> decorators = new ConcurrentHashMap<>();

    public static TaskSubBuildDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String entity, List<String> classes) {
        // Stores a copy of the list, and a second call for the same entity replaces the earlier
        // list.
        decorators.put(entity, new ArrayList<>(classes));
    }
}
