/*
 * Resolves app configuration values from three JSON sources and writes them into @Param-annotated
 * fields of an AppConfig object. applyServerConfig reads the bundled base and app settings
 * resources and joins their raw parameters with the server's. bind then walks the config object's
 * fields by reflection, creating one Binding per value field or dictionary key and recursing into
 * nested config objects. The collected raw parameters become Parameter objects that pass in fixed
 * order through deprecation, override, priority, fallback and missing-value steps, each pruning or
 * adding entries in the shared parameters list. Finally each surviving parameter is converted by
 * the adapter registered for its binding's value class and written to its target.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.midavel.android.R;
import com.midavel.tools.HashSetMultimap;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.log.Logger;
import com.googlecode.totallylazy.Callables;
import com.googlecode.totallylazy.Group;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.comparators.Maximum;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONObject;

import static com.midavel.android.app_config.Utils.readRawParametersFromJson;
import static com.googlecode.totallylazy.Maps.get;
import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * All resolution state lives in the fields below and nothing here clears them, so a second
 * applyServerConfig call on the same instance starts from what the first one left behind.
 */
class ParameterResolver {

    /**
     * Receives fractions from the write loop, one before each parameter is written: with four
     * parameters it gets 0, 0.25, 0.5 and 0.75, so 1.0 is never reported.
     */
    interface ProgressCallback {
        void onProgress(float progress);
    }

    /**
     * Maps a value class to the adapter that turns a Parameter into a field value; bind also uses
     * membership here to tell value fields from nested config objects.
     */
    private final Map<Class, ParameterIoAdapter> parameterIoAdapters = new HashMap<>();
    private final Logger logger = new Logger(getClass().getSimpleName());

    /**
     * One binding per parameter id, either an object field or a dictionary key; the write loop
     * looks up each surviving parameter's target here.
     */
    private final Map<String, Binding> bindingsById = new HashMap<>();
    /**
     * Only raw parameters whose id matched a binding during bind; JSON entries with no matching
     * field never become parameters.
     */
    private final Collection<RawParameter> boundRawParameters = new LinkedList<>();
    /**
     * Working list that each resolve step prunes or extends; whatever remains at the end is
     * written.
     */
    private final List<Parameter> parameters = new LinkedList<>();

    private final Map<String, ParameterGroup> groupsByName = new HashMap<>();
    /**
     * Keyed by the annotation instance, so createParameters can find a binding's group from its
     * description alone.
     */
    private final Map<Param, ParameterGroup> groupsByDescription = new HashMap<>();

    /**
     * Key is an overriddenBy id; values are the parameters whose annotation names that id,
     * compared against it in resolveOverriddenParameters.
     */
    private final HashSetMultimap<String, Parameter> overridden = new HashSetMultimap<>();

    private final Context context;

    ParameterResolver(Context context) {
        this.context = context;
        setupParameterIoAdapters();
    }

    void applyServerConfig(AppConfig appConfig, JSONObject serverConfig, Option<ProgressCallback> callback) {
        JSONObject baseConfig;
        // A missing or unreadable bundled resource degrades to an empty object, so the other
        // sources still apply.
        try {
            baseConfig = (JSONObject) JsonStreamIO.INSTANCE.read(context.getResources().openRawResource(R.raw.base_settings));
        } catch (IOException e) {
            e.printStackTrace();
            baseConfig = new JSONObject();
        }

        JSONObject appConfigJson;
        try {
            appConfigJson = (JSONObject) JsonStreamIO.INSTANCE.read(context.getResources().openRawResource(R.raw.app_settings));
        } catch (IOException e) {
            e.printStackTrace();
            appConfigJson = new JSONObject();
        }

        // Raw parameters are joined in base, app, server order, each tagged with its source's
        // priority, and the top-level fields are bound under the "config" source key.
        bind(
                sequence(
                        readRawParametersFromJson(baseConfig, Parameter.Priority.BASE),
                        readRawParametersFromJson(appConfigJson, Parameter.Priority.APP),
                        readRawParametersFromJson(serverConfig, Parameter.Priority.SERVER)
                )
                        .reduce(Sequences::join),
                appConfig, "config"
        );

        logger.log("----- BINDINGS (%s) -----", bindingsById.values().size());
        Fn.forEach(bindingsById.values(), logger::logObject);

        logger.log("----- RAW PARAMETERS (%s) -----", boundRawParameters.size());
        Fn.forEach(boundRawParameters, logger::logObject);

        createParameters();

        logger.log("----- PARAMETERS (%s) -----", parameters.size());
        Collections.sort(parameters, Parameter::compareId);
        Fn.forEach(parameters, logger::logObject);
        logger.log("----- GROUPS (%s) -----", groupsByName.values().size());
        Fn.forEach(groupsByName.values(), logger::logObject);

        // The steps run in this order because each reads the list the previous one left:
        // priorities are resolved after deprecated and overridden entries are gone, and the
        // fallback and missing lookups rely on at most one parameter per id.
        resolveDeprecatedParameters();
        logger.log("----- AFTER DEPRECATION (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        resolveOverriddenParameters();
        logger.log("----- AFTER OVERRIDDEN (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        resolveParameterPriorities();
        logger.log("----- AFTER PRIORITIES (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        resolveFallbackParameters();
        // Fallback parameters are appended at the end, so sorting by id restores a stable order
        // for logging and writing.
        Collections.sort(parameters, (p1, p2) -> p1.id.compareTo(p2.id));
        logger.log("----- AFTER FALLBACKS (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        resolveMissingParameters();
        Collections.sort(parameters, (p1, p2) -> p1.id.compareTo(p2.id));
        logger.log("----- AFTER MISSING (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        for (int i = 0; i < parameters.size(); i++) {
            final float progress = (float) i / parameters.size();
            callback.each(cb -> { cb.onProgress(progress); return null; });
            final Parameter parameter = parameters.get(i);
            // Every parameter has a binding here: each was created either from a bound raw
            // parameter or directly from a binding.
            final Binding binding = bindingsById.get(parameter.id);
            //noinspection unchecked
            binding.write(parameterIoAdapters.get(binding.valueClass).read(parameter));
        }
        logger.log("----- AFTER WRITING VALUES (%s) -----", parameters.size());
    }

    /**
     * Binds all parameters from given configs to fields with @Param annotations.
     * @param config the object, its class' fields will be examined and parameters will be
     *               set up accordingly.
     * @param sourceKey specifies the parameter list root, its fields and nested classes.
     *                  For example, parameter "a.b" and <code>bind(config, "a")</code> would
     *                  yield a field which has a @Param(name = "b") annotation.
     *                  The parameter list root for <code>bind(config, "a.b.c")</code> is "a.b.c"
     */
    private void bind(Iterable<RawParameter> rawParameters, Object config, String sourceKey) {
        //Add fields with @Param.
        for (Field field : config.getClass().getDeclaredFields()) {
            final Param description = field.getAnnotation(Param.class);
            if (description == null) {
                continue;
            }

            // Both checks throw before anything is registered for this field, though fields
            // earlier in the loop are already bound.
            if (description.name().isEmpty()) {
                throw new IllegalArgumentException(String.format("parameter name is empty for field '%s'", field));
            } else if (description.group().startsWith("@")) {
                throw new IllegalArgumentException(String.format("group name should not start with '%s' (reserved): %s", "@", description.group()));
            }

            final String parameterId = Utils.makeId(sourceKey, description.name());

            Class valueClass;

            // Without an explicit valueClass the declared field type decides; an int field
            // resolves to int.class, which has an adapter, so it becomes a value binding.
            if (description.valueClass() == void.class || description.valueClass() == Void.class) {
                valueClass = field.getType();
            } else {
                valueClass = description.valueClass();
            }

            // A class with a registered adapter is a leaf value; any other class is handled below
            // as a nested config object.
            if (parameterIoAdapters.containsKey(valueClass)) {
                //Add value parameter.
                if (field.getType() == Dictionary.class) {
                    // A Dictionary field must name its element class explicitly, because the field
                    // type says nothing about the values it holds.
                    final String dictionaryErrorMessage = String.format("the class of dictionary key parameter cannot be %s", description.valueClass().getSimpleName());
                    Assert.assertNotSame(dictionaryErrorMessage, void.class, description.valueClass());
                    Assert.assertNotSame(dictionaryErrorMessage, Void.class, description.valueClass());
                    //Get raw parameters for dictionary keys.
                    final Dictionary dictionary = new Dictionary();
                    // The Dictionary is installed on the field before any key is known; every key
                    // binding created below receives this same instance.
                    field.setAccessible(true);
                    try {
                        field.set(config, dictionary);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    final Map<String, Binding> dictionaryKeyBuffer = new HashMap<>();
                    // Every raw parameter under this prefix becomes a key: if parameterId is
                    // "config.colors", raw id "config.colors.primary" gives key "primary" and
                    // "config.colors.a.b" gives "a.b".
                    final String dictionaryIdPrefix = parameterId + ".";
                    for (RawParameter rawParameter : sequence(rawParameters)
                            .filter(rp -> rp.id.startsWith(dictionaryIdPrefix))
                            .toList()) {
                        String bindingId = rawParameter.id;
                        // The buffer yields one binding per raw id even when base, app and server
                        // all supply the same key, and registerGroup runs only for a new binding;
                        // every matching raw parameter is still recorded.
                        Binding binding = dictionaryKeyBuffer.get(bindingId);
                        if (binding == null) {
                            final String key = bindingId.substring(dictionaryIdPrefix.length());
                            binding = new DictionaryKeyBinding(description, bindingId, valueClass, registerGroup(description), dictionary, key);
                        }

                        dictionaryKeyBuffer.put(bindingId, binding);
                        boundRawParameters.add(rawParameter);
                    }
                    for (Binding binding : dictionaryKeyBuffer.values()) {
                        bindingsById.put(binding.id, binding);
                    }
                } else {
                    // Only raw parameters with exactly this id are kept; up to one per source may
                    // match, and resolveParameterPriorities later keeps one.
                    bindingsById.put(parameterId, new ObjectFieldBinding(description, parameterId, valueClass, registerGroup(description), config, field));
                    boundRawParameters.addAll(
                            sequence(rawParameters)
                                    .filter(rp -> rp.id.equals(parameterId))
                    );
                }
            } else {
                //Nested config object: its fields are bound under this parameter's id.
                if (field.getType() == Dictionary.class) {
                    throw new RuntimeException(String.format("dictionary '%s' must have a valid valueClass parameter in @%s annotation", field.getName(), Param.class.getSimpleName()));
                }

                Object object;
                try {
                    // newInstance needs an accessible no-argument constructor; any reflective
                    // failure is rethrown unchecked.
                    object = valueClass.newInstance();
                    field.setAccessible(true);
                    field.set(config, object);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }

                // This field's id becomes the root for the nested object's own @Param fields.
                bind(rawParameters, object, parameterId);
            }
        }
    }

    /**
     * Returns the group for a parameter, creating it on first use of its name. An empty group name
     * yields a fresh unique name, so such a parameter gets a group of its own; the annotation then
     * maps to whichever group was registered for it last.
     */
    private ParameterGroup registerGroup(Param parameterDescription) {
        final String groupName = parameterDescription.group().isEmpty()
                ? ParameterGroup.newUniqueName()
                : parameterDescription.group();

        final ParameterGroup parameterGroup = option(groupsByName.get(groupName))
                .getOrElse(() -> new ParameterGroup(groupName));

        this.groupsByName.put(parameterGroup.name, parameterGroup);
        this.groupsByDescription.put(parameterDescription, parameterGroup);

        return parameterGroup;
    }

    /**
     * Turns each bound raw parameter into a Parameter attached to its binding's group and records
     * it under its overriddenBy id, if any. Groups are filled only here, so later steps see group
     * members as they stood before any pruning.
     */
    private void createParameters() {
        for (RawParameter rawParameter : boundRawParameters) {
            final Binding binding = bindingsById.get(rawParameter.id);
            final Param description = binding.description;
            final ParameterGroup group = groupsByDescription.get(description);
            final Parameter newParameter = new Parameter(rawParameter, group, description);
            newParameter.group.add(newParameter);
            parameters.add(newParameter);
            if (!description.overriddenBy().isEmpty()) {
                overridden.put(description.overriddenBy(), newParameter);
            }
        }
    }

    /**
     * Removes whole groups where one group deprecates another. Each parameter of a deprecating
     * group compares its priority with the highest among the members of the groups it deprecates.
     * Example: field A has deprecatedBy naming B, A comes from the server and B only from the app;
     * B's APP is below A's SERVER, so B's group is removed and A stays.
     */
    private void resolveDeprecatedParameters() {
        final Set<ParameterGroup> groupsToRemove = new HashSet<>();

        // Builds a map from each deprecating parameter's group to the distinct groups of
        // parameters whose deprecatedBy names one of its bindings; ids with no binding are dropped
        // by the isDefined filter.
        final Map<ParameterGroup, List<ParameterGroup>> deprecations = Maps.multiMap(
                sequence(sequence(parameters)
                        //Pair each parameter with the binding of the parameter that deprecates it.
                        .map(p -> Pair.pair(p, p.description.deprecatedBy()))
                        .map(pg -> pg.second(Callables.apply(Maps::get, bindingsById)))
                        .filter(pg -> pg.second().isDefined())
                        .map(pg -> pg.second(Option::get))
                        //Get the group of the deprecating parameter.
                        .map(pg -> pg.second(Binding::description))
                        .map(pg -> pg.second(groupsByDescription::get))
                        .toList()
                )
                .groupBy(Pair::second)
                .map(p -> new Group<>(p.key(), p.map(Pair::first).map(Parameter::group).unique()))
                .flatMap(g -> g.map(pg -> Pair.pair(g.key(), pg))));

        for (Parameter parameter : parameters) {
            // deps holds every member of every group this parameter's group deprecates; the fold
            // starts at LOWEST, so an empty deps list yields LOWEST.
            final List<Parameter> deps = Sequences.flatten((Iterable) get(deprecations, parameter.group)
                    .map(Sequences::sequence)
                    .getOrElse(Sequences.empty()))
                    .toList();
            final Parameter.Priority maxPriority = sequence(deps).map(p -> p.priority).fold(Parameter.Priority.LOWEST, Maximum.methods::maximum);
            //The higher priority wins: drop either the deprecated groups or this parameter's own group.
            if (parameter.priority.ordinal() >= maxPriority.ordinal()) {
                groupsToRemove.addAll(sequence(deps).map(p -> p.group).unique().toSet());
            } else {
                groupsToRemove.add(parameter.group);
            }
        }

        // Removal happens after the loop so the list is not changed while it is being iterated.
        for (Parameter removed : sequence(parameters).filter(p -> groupsToRemove.contains(p.group)).toList()) {
            this.parameters.remove(removed);
            logger.log("DEPRECATED OUT %s", removed);
        }
    }

    /**
     * For each parameter, every parameter declared overriddenBy its id is compared: equal or
     * higher priority removes the overridden one, lower removes the overrider. Example: X
     * overriddenBy Y, X from SERVER and Y from APP, so Y is removed and X stays.
     */
    private void resolveOverriddenParameters() {
        final Collection<Parameter> toRemove = new LinkedList<>();
        for (Parameter parameter : parameters) {
            for (Parameter other : overridden.get(parameter.id)) {
                if (parameter.priority.ordinal() >= other.priority.ordinal()) {
                    toRemove.add(other);
                } else {
                    toRemove.add(parameter);
                }
            }
        }
        // List.remove of an entry already gone returns false and changes nothing, so repeats in
        // toRemove are harmless.
        for (Parameter removed : toRemove) {
            this.parameters.remove(removed);
            logger.log("OVERRIDDEN OUT %s", removed);
        }
    }

    /**
     * Leaves one parameter per id, the one with the highest priority; on equal priority the later
     * one in list order replaces the earlier. Example: BASE then SERVER for one id puts BASE in
     * toRemove and keeps SERVER.
     */
    private void resolveParameterPriorities() {
        final Map<String, Parameter> uniqueParameters = new HashMap<>();
        final Collection<Parameter> toRemove = new LinkedList<>();
        for (Parameter parameter : parameters) {
            Parameter previous = uniqueParameters.get(parameter.id);
            if (previous != null && previous.priority.ordinal() > parameter.priority.ordinal()) {
                toRemove.add(parameter);
            } else {
                if (previous != null) {
                    toRemove.add(previous);
                }
                previous = parameter;
            }
            //Remember the highest-priority parameter seen so far for this id.
            uniqueParameters.put(parameter.id, previous);
        }
        for (Parameter removed : toRemove) {
            this.parameters.remove(removed);
            logger.log("PRIORITIZE OUT %s", removed);
        }
    }

    /**
     * Gives a binding that has no parameter a copy of the parameter named by its fallback id. The
     * lookup map is not updated with parameters added here, so fallbacks resolve one level only:
     * if A falls back to B and B to C, with only C present, A gets nothing.
     */
    private void resolveFallbackParameters() {
        Map<String, Parameter> parametersById = mapParameterById();

        Sequences.sequence(parameters).forEach(p -> parametersById.put(p.id, p));

        for (Binding binding : bindingsById.values()) {
            final String fallbackTo = binding.description.fallback();
            if (!fallbackTo.isEmpty() && !parametersById.containsKey(binding.id) && parametersById.containsKey(fallbackTo)) {
                final Parameter fallbackParameter = parametersById.get(fallbackTo);
                parameters.add(new Parameter(binding, fallbackParameter));
            }
        }
    }

    /**
     * Fills each still-unset binding from, in order, the parameter its deprecatedBy names, then
     * the parameter of the first binding found whose deprecatedBy names this binding, then the
     * adapter's default value. A binding that gets none keeps no parameter, and its field is not
     * written. In the deprecation example, B receives a copy of A's value here.
     */
    private void resolveMissingParameters() {
        Map<String, Parameter> parametersById = mapParameterById();

        Sequences.sequence(parameters).forEach(p -> parametersById.put(p.id, p));

        for (Binding binding : bindingsById.values()) {
            if (!parametersById.containsKey(binding.id)) { //Parameter is missing: take it from the deprecating or the deprecated parameter, or use the default value.
                Fn.ifSome(get(parametersById, binding.description.deprecatedBy())
                        .map(p -> new Parameter(binding, p))
                        .orElse(() -> sequence(bindingsById.values())
                                .find(b -> b.description.deprecatedBy().equals(binding.id))
                                .map(b -> b.id)
                                .flatMap(Callables.apply(Maps::get, parametersById))
                                .map(p -> new Parameter(binding, p))
                        )
                        .orElse(parameterWithDefaultValue(binding)),
                        missingParameter -> {
                            logger.log("WAS MISSING: %s", missingParameter);
                            parameters.add(missingParameter);
                        });
            }
        }
    }

    /**
     * Empty unless the annotation asks for a default. The adapter always exists, because bind
     * creates bindings only for value classes that are registered in parameterIoAdapters.
     */
    private Option<Parameter> parameterWithDefaultValue(Binding binding) {
        return binding.description.hasDefaultValue()
                ? Option.some(parameterIoAdapters.get(binding.valueClass))
                .map(ParameterIoAdapter::defaultValue)
                .map(v -> new Parameter(binding, v))
                : Option.none();
    }

    /**
     * Ids are unique when this runs, since resolveParameterPriorities kept one parameter per id
     * and fallbacks are added only for absent ids.
     */
    private Map<String, Parameter> mapParameterById() {
        return Maps.map(Sequences.sequence(parameters).map(p -> Pair.pair(p.id, p)));
    }

    /**
     * Primitive and boxed forms share one adapter, since a field's declared type may be either;
     * Bitmap is the only adapter built with the Context.
     */
    private void setupParameterIoAdapters() {
        final BooleanParameterIoAdapter booleanParameterIoAdapter = new BooleanParameterIoAdapter();
        final IntegerParameterIoAdapter intParameterIoAdapter = new IntegerParameterIoAdapter();
        final FloatParameterIoAdapter floatParameterIoAdapter = new FloatParameterIoAdapter();
        parameterIoAdapters.put(boolean.class, booleanParameterIoAdapter);
        parameterIoAdapters.put(Boolean.class, booleanParameterIoAdapter);
        parameterIoAdapters.put(int.class, intParameterIoAdapter);
        parameterIoAdapters.put(Integer.class, intParameterIoAdapter);
        parameterIoAdapters.put(float.class, floatParameterIoAdapter);
        parameterIoAdapters.put(Float.class, floatParameterIoAdapter);
        parameterIoAdapters.put(String.class, new StringParameterIoAdapter());
        parameterIoAdapters.put(Color.class, new ColorParameterIoAdapter());
        parameterIoAdapters.put(Bitmap.class, new BitmapParameterIoAdapter(context));
    }

}
