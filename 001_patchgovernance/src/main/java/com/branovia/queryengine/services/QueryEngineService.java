/*
 * executeQuery optionally rewrites the filter text with the definition's transformQuery, parses it
 * into a JSON object and builds a select whose where clause is the id-in subquery from matching,
 * ordered by orders and paged by offset and limit. matching builds a fresh subquery for the
 * select, for the count and for each facet query, since every Criteria query has its own roots.
 * Inside a subquery, one Conditions instance walks the JSON; resolve follows each field's dotted
 * path through the JPA metamodel, creating LEFT joins cached per path prefix; convert turns JSON
 * values into the property's Java type. Id attribute names are cached per entity class in a map
 * shared by all calls.
 */
package com.branovia.queryengine.services;

import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.InvalidQueryException;
import com.branovia.queryengine.EntitySearchDef.FieldType;
import com.branovia.queryengine.EntitySearchDef.SearchField;
import com.branovia.queryengine.ModelSearchDef;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;

/**
 * Runs Mongo-style JSON queries on JPA entities through their search definitions (Criteria API).
 * <p>
 * An object's keys are ANDed; "$and"/"$or" take a list of objects; any other key is a search field
 * whose value is either a plain value ($eq) or an object of operators ($eq, $ne, $gt, $gte, $lt,
 * $lte, $in, $nin, $like, $not_like, $like_nocase, $not_like_nocase; several are ANDed). The field's
 * path is followed with LEFT joins, shared by every condition of the query, so conditions on one
 * collection apply to the same element; a path ending on an entity compares its id. The matching
 * ids are selected in a subquery (root.id in (...)), so joins through collections never duplicate
 * rows, and sort, offset, limit and count apply to the entities themselves. Null handling follows
 * Mongo: {"$eq":null} is "is null", $ne/$nin/$not_like also match null unless null is listed, and
 * $in matches null when null is listed. Values are converted to the property's Java type (enum
 * names case-insensitively, dates from epoch milliseconds or ISO text). Placeholder (dumb) fields
 * give no condition. An unknown field, operator, sort key or value is rejected with an
 * InvalidQueryException (routes answer it with 400); an unusable path in a definition is an
 * IllegalStateException.
 */
@Service
@Transactional(readOnly = true)
public class QueryEngineService {

    /**
     * ObjectMapper is thread-safe once configured, so one static instance serves all requests;
     * here it only reads trees and creates empty objects.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final EntityManager entityManager;
    private final ModelSearchDef modelSearchDef;
    /**
     * Filled lazily by idName; a concurrent map because the service is a singleton bean used by
     * many request threads at once.
     */
    private final Map<Class<?>, String> idNames = new ConcurrentHashMap<>();

    public QueryEngineService(EntityManager entityManager, ModelSearchDef modelSearchDef) {
        this.entityManager = entityManager;
        this.modelSearchDef = modelSearchDef;
    }

    /**
     * Defaults: run the definition's transformQuery and compute no facets.
     */
    public <T> SearchResult<T> executeQuery(Class<T> entityClass, JsonQuery jsonQuery) {
        return executeQuery(entityClass, jsonQuery, true, false);
    }

    public <T> SearchResult<T> executeQuery(Class<T> entityClass, JsonQuery jsonQuery, boolean transform) {
        return executeQuery(entityClass, jsonQuery, transform, false);
    }

    /**
     * @param transform  pass the query through the definition's transformQuery first; callers that
     *                   already transformed it pass false
     * @param withFacets also count the matches per value of each boolean field that is a property
     *                   of the entity itself
     */
    public <T> SearchResult<T> executeQuery(Class<T> entityClass, JsonQuery jsonQuery, boolean transform, boolean withFacets) {
        // A null query is a caller error (IllegalArgumentException), unlike a malformed filter,
        // which is an InvalidQueryException.
        if (jsonQuery == null)
            throw new IllegalArgumentException("Query object cannot be empty");
        // isNone returns before the definition lookup, so no SQL runs and total is 0.
        if (jsonQuery.isNone())
            return SearchResult.empty();

        EntitySearchDef def = modelSearchDef.get(entityClass.getName());
        // With transform the filter's toQuery applies the definition's rewrite; without it the
        // stored text is used unchanged, e.g. after transformQuery(Class, JsonQuery) already
        // rewrote it in place.
        String query = transform
                ? jsonQuery.getFilter().toQuery(q -> def.getDefinition().transformQuery(q))
                : jsonQuery.getFilter().getQuery();
        // Null or blank text parses to an empty object, which matching turns into no where clause
        // at all.
        JsonNode filter = parse(query);
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        String idName = idName(entityClass);

        CriteriaQuery<T> select = cb.createQuery(entityClass);
        Root<T> root = select.from(entityClass);
        // matching is null for an empty filter, in which case the select returns every row of the
        // entity.
        Predicate matching = matching(cb, select, root, entityClass, def, filter);
        if (matching != null)
            select.where(matching);
        // orders ends with the id as a tie-breaker unless the id is already a sort key, so
        // offset/limit pages stay stable.
        select.select(root).orderBy(orders(cb, root, def, jsonQuery.getSortFields(), idName));

        TypedQuery<T> typedQuery = entityManager.createQuery(select);
        // A negative offset counts as 0; a limit of 0 or less means no limit.
        int offset = Math.max(jsonQuery.getOffset(), 0);
        int limit = jsonQuery.getLimit();
        if (offset > 0)
            typedQuery.setFirstResult(offset);
        if (limit > 0)
            typedQuery.setMaxResults(limit);
        List<T> results = typedQuery.getResultList();

        // The count query is skipped only when this page provably holds every match: offset 0 and
        // either no limit or fewer rows than the limit. E.g. limit 20 returning 7 rows at offset 0
        // gives total 7; limit 20 returning 20 rows, or any offset above 0, runs count.
        long total = offset == 0 && (limit <= 0 || results.size() < limit)
                ? results.size()
                : count(cb, entityClass, def, filter);
        // Facets use the same filter but ignore offset and limit, so they describe all matches,
        // not just this page.
        List<FieldFacet> facets = withFacets ? facets(cb, entityClass, def, filter) : Collections.emptyList();
        return new SearchResult<>(results, total, facets);
    }

    /**
     * Rewrites the query's filter in place with the entity definition's transformQuery.
     */
    public void transformQuery(Class<?> entityClass, JsonQuery jsonQuery) {
        // Mutates the JsonQuery's filter; a later executeQuery on it should pass transform false,
        // or transformQuery runs twice on the same text.
        EntitySearchDef def = modelSearchDef.get(entityClass.getName());
        jsonQuery.getFilter().transform(q -> def.getDefinition().transformQuery(q));
    }

    private <T> long count(CriteriaBuilder cb, Class<T> entityClass, EntitySearchDef def, JsonNode filter) {
        CriteriaQuery<Long> count = cb.createQuery(Long.class);
        Root<T> root = count.from(entityClass);
        count.select(cb.count(root));
        // Same id-in subquery as the select, so total counts the same entities the pages are taken
        // from, once each.
        Predicate matching = matching(cb, count, root, entityClass, def, filter);
        if (matching != null)
            count.where(matching);
        return entityManager.createQuery(count).getSingleResult();
    }

    private <T> List<FieldFacet> facets(CriteriaBuilder cb, Class<T> entityClass, EntitySearchDef def, JsonNode filter) {
        List<FieldFacet> facets = new ArrayList<>();
        for (SearchField field : def.getFields().values()) {
            // Only BOOLEAN fields whose path is a direct property are faceted, since root.get
            // takes one attribute name: 'active' is faceted, 'owner.active' is skipped.
            if (field.getType() != FieldType.BOOLEAN || field.getPath().contains("."))
                continue;
            CriteriaQuery<Object[]> query = cb.createQuery(Object[].class);
            Root<T> root = query.from(entityClass);
            Path<Object> value = root.get(field.getPath());
            // One row per distinct value with its match count; under SQL grouping, entities with a
            // null value form their own null group.
            query.multiselect(value, cb.count(root)).groupBy(value);
            Predicate matching = matching(cb, query, root, entityClass, def, filter);
            if (matching != null)
                query.where(matching);
            FieldFacet facet = new FieldFacet();
            facet.setName(field.getName());
            for (Object[] row : entityManager.createQuery(query).getResultList())
                facet.addValue(row[0], ((Number) row[1]).longValue());
            facets.add(facet);
        }
        return facets;
    }

    /**
     * root.id in (select r.id from Entity r [joins] where conditions), or null with no filter.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> Predicate matching(CriteriaBuilder cb, AbstractQuery<?> query, Root<T> root, Class<T> entityClass,
                                   EntitySearchDef def, JsonNode filter) {
        // For an object, size is its number of keys; {} gives no restriction rather than a
        // subquery.
        if (filter.size() == 0)
            return null;
        String idName = idName(entityClass);
        Subquery ids = query.subquery(root.get(idName).getJavaType());
        // The subquery has its own root, and the filter's joins hang off it, so they never reach
        // the outer select or count.
        Root<T> subRoot = ids.from(entityClass);
        ids.select(subRoot.get(idName));
        // A new Conditions per subquery, so joins are never shared between the select, count and
        // facet queries.
        Predicate conditions = new Conditions(cb, subRoot, def).of(filter);
        // When no entry yields a condition (e.g. only dumb fields), the subquery selects every id
        // and the filter matches all rows.
        if (conditions != null)
            ids.where(conditions);
        return root.get(idName).in(ids);
    }

    private List<Order> orders(CriteriaBuilder cb, Root<?> root, EntitySearchDef def, List<SortField> sortFields, String idName) {
        List<Order> orders = new ArrayList<>();
        // Sort joins sit on the outer root and are kept apart from the filter's joins; since
        // resolve refuses collection paths for sorting, only singular associations are joined, and
        // being LEFT joins, entities with a null association are still returned.
        Map<String, From<?, ?>> joins = new HashMap<>();
        boolean byId = false;
        for (SortField sortField : sortFields == null ? Collections.<SortField>emptyList() : sortFields) {
            // An unknown sort key is rejected even if it would later be skipped; a dumb key is
            // accepted and ignored.
            SearchField field = def.getField(sortField.getFieldName());
            if (field == null)
                throw new InvalidQueryException("Unknown sort field '" + sortField.getFieldName() + "' for " + def.getEntityClass().getSimpleName());
            if (field.getType() == FieldType.DUMB)
                continue;
            // Sorting through a collection has no single value per row: such keys are skipped.
            Expression<?> expression = resolve(root, joins, field, true);
            // A collection path gives null, so that key is dropped silently rather than rejected.
            if (expression == null)
                continue;
            orders.add(sortField.getDirection() == SortDirection.DESCENDING ? cb.desc(expression) : cb.asc(expression));
            // Tracks whether the id itself is a sort key: sorting by 'name' yields name then id
            // ascending, while sorting by a field whose path is exactly the id name adds no
            // tie-breaker.
            byId |= idName.equals(field.getPath());
        }
        if (!byId)
            orders.add(cb.asc(root.get(idName)));
        return orders;
    }

    /**
     * The expression a field's path leads to from root. Associations are LEFT-joined once per path
     * prefix (joins map); a path ending on an entity gives its id. For sorting, a path through a
     * collection gives null.
     */
    private Expression<?> resolve(From<?, ?> root, Map<String, From<?, ?>> joins, SearchField field, boolean forSort) {
        From<?, ?> from = root;
        Path<?> path = root;
        // type is the managed type the next segment is looked up in; it advances with each
        // association or embeddable.
        ManagedType<?> type = entityManager.getMetamodel().managedType(root.getJavaType());
        String[] segments = field.getPath().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            // prefix keys the join cache: for 'orders.lines.price' the segment 'lines' uses prefix
            // 'orders.lines', so two fields sharing that prefix reuse one join.
            String prefix = String.join(".", Arrays.copyOf(segments, i + 1));
            boolean last = i == segments.length - 1;
            Attribute<?, ?> attribute = attribute(type, segment, field);
            if (attribute.isCollection()) {
                if (forSort)
                    return null;
                From<?, ?> join = join(joins, from, prefix, segment, field);
                Type<?> element = ((PluralAttribute<?, ?, ?>) attribute).getElementType();
                if (last)
                    return element.getPersistenceType() == Type.PersistenceType.ENTITY ? join.get(idName(element.getJavaType())) : join;
                type = managedType(element, field);
                from = join;
                path = join;
                continue;
            }
            SingularAttribute<?, ?> singular = (SingularAttribute<?, ?>) attribute;
            switch (singular.getPersistentAttributeType()) {
                case BASIC:
                    if (!last)
                        throw badPath(field, "'" + segment + "' is a plain property");
                    // A basic property must be the last segment; anything after it is a definition
                    // error.
                    return path.get(segment);
                case EMBEDDED:
                    if (last)
                        throw badPath(field, "'" + segment + "' is an embedded object");
                    // An embeddable is navigated with get, not joined; from becomes null, so an
                    // association inside it makes join throw.
                    path = path.get(segment);
                    from = null;
                    type = managedType(singular.getType(), field);
                    break;
                default:
                    // Remaining singular kinds are associations (many-to-one, one-to-one).
                    if (last)
                        return path.get(segment).get(idName(singular.getJavaType()));
                    from = join(joins, from, prefix, segment, field);
                    path = from;
                    type = managedType(singular.getType(), field);
            }
        }
        return path;
    }

    private From<?, ?> join(Map<String, From<?, ?>> joins, From<?, ?> from, String prefix, String segment, SearchField field) {
        if (from == null)
            throw badPath(field, "cannot join '" + segment + "' from an embedded object");
        // One LEFT join per prefix per cache; LEFT keeps entities whose association is missing, so
        // {"$eq":null} and $ne can still match them.
        return joins.computeIfAbsent(prefix, k -> from.join(segment, JoinType.LEFT));
    }

    private Attribute<?, ?> attribute(ManagedType<?> type, String segment, SearchField field) {
        try {
            // ManagedType.getAttribute reports an unknown name with IllegalArgumentException,
            // rethrown here as a definition error.
            return type.getAttribute(segment);
        } catch (IllegalArgumentException e) {
            throw badPath(field, "no property '" + segment + "' in " + type.getJavaType().getSimpleName());
        }
    }

    private ManagedType<?> managedType(Type<?> type, SearchField field) {
        // Basic types such as String have no attributes, so a path cannot continue through them.
        if (!(type instanceof ManagedType))
            throw badPath(field, type.getJavaType().getSimpleName() + " has no properties");
        return (ManagedType<?>) type;
    }

    private static IllegalStateException badPath(SearchField field, String reason) {
        return new IllegalStateException("Search field '" + field.getName() + "' has an unusable path '" + field.getPath() + "': " + reason);
    }

    private String idName(Class<?> entityClass) {
        // Computed once per class; entity() and getId resolve the id attribute from the metamodel
        // through the id's Java type.
        return idNames.computeIfAbsent(entityClass, c -> {
            EntityType<?> entityType = entityManager.getMetamodel().entity(c);
            return entityType.getId(entityType.getIdType().getJavaType()).getName();
        });
    }

    private static JsonNode parse(String query) {
        if (query == null || query.isBlank())
            return MAPPER.createObjectNode();
        try {
            JsonNode node = MAPPER.readTree(query);
            // A JSON null or empty content is treated like an empty filter.
            if (node == null || node.isMissingNode() || node.isNull())
                return MAPPER.createObjectNode();
            // A top-level array or scalar such as [1] or 5 is rejected as a client error.
            if (!node.isObject())
                throw new InvalidQueryException("A query must be a JSON object: " + query);
            return node;
        } catch (JsonProcessingException e) {
            throw new InvalidQueryException("Invalid JSON query: " + query, e);
        }
    }

    /** Builds the conditions of one query; the joins it makes are shared by all its conditions. */
    private final class Conditions {
        private final CriteriaBuilder cb;
        private final From<?, ?> root;
        private final EntitySearchDef def;
        /**
         * Lives as long as this Conditions instance, i.e. one subquery; nested $and/$or objects
         * reuse it through of.
         */
        private final Map<String, From<?, ?>> joins = new HashMap<>();

        Conditions(CriteriaBuilder cb, From<?, ?> root, EntitySearchDef def) {
            this.cb = cb;
            this.root = root;
            this.def = def;
        }

        /** The AND of an object's entries, or null when it holds no condition. */
        Predicate of(JsonNode node) {
            if (!node.isObject())
                throw new InvalidQueryException("Expected a JSON object in the query, got: " + node);
            List<Predicate> predicates = new ArrayList<>();
            // Entries are visited in JSON order; an entry that yields null adds nothing to the
            // AND.
            node.fields().forEachRemaining(entry -> predicates.add(entry(entry.getKey(), entry.getValue())));
            return combine(predicates, true);
        }

        private Predicate entry(String key, JsonNode value) {
            // $and and $or take an array or a single object; {"$or":[]} gives no predicates, so
            // combine returns null and the operator imposes nothing.
            if ("$and".equals(key) || "$or".equals(key)) {
                List<Predicate> predicates = new ArrayList<>();
                if (value.isArray())
                    value.forEach(item -> predicates.add(of(item)));
                else
                    predicates.add(of(value));
                return combine(predicates, "$and".equals(key));
            }
            // Any other $-key at object level, such as $not, is rejected here.
            if (key.startsWith("$"))
                throw new InvalidQueryException("Unknown query operator '" + key + "'");
            SearchField field = def.getField(key);
            if (field == null)
                throw new InvalidQueryException("Unknown search field '" + key + "' for " + def.getEntityClass().getSimpleName());
            // A dumb field's value is never inspected, so even a value convert would reject is
            // accepted.
            if (field.getType() == FieldType.DUMB)
                return null;
            Expression<?> expression = resolve(root, joins, field, false);
            // A non-object value is shorthand for $eq: {"x":null} becomes is null, and {"x":[1,2]}
            // reaches convert, which rejects the array.
            if (!value.isObject())
                return operator("$eq", expression, value, field);
            List<Predicate> predicates = new ArrayList<>();
            // Several operators on one field are ANDed; an empty operator object {} yields null
            // and drops the field's condition.
            value.fields().forEachRemaining(op -> predicates.add(operator(op.getKey(), expression, op.getValue(), field)));
            return combine(predicates, true);
        }

        private Predicate combine(List<Predicate> predicates, boolean and) {
            // In an OR, a branch with no condition matches everything, so the whole OR is dropped:
            // {"$or":[{"dumbField":1},{"a":2}]} restricts nothing. In an AND such branches are
            // just removed.
            if (!and && predicates.contains(null))
                return null;
            predicates.removeIf(Objects::isNull);
            if (predicates.isEmpty())
                return null;
            if (predicates.size() == 1)
                return predicates.get(0);
            Predicate[] array = predicates.toArray(new Predicate[0]);
            return and ? cb.and(array) : cb.or(array);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Predicate operator(String op, Expression<?> expression, JsonNode operand, SearchField field) {
            switch (op) {
                case "$eq":
                    // SQL equality never matches a null column, so null gets its own is-null test.
                    return operand.isNull() ? cb.isNull(expression) : cb.equal(expression, value(expression, operand, field));
                case "$ne":
                    // SQL x <> v is unknown when x is null, hence the explicit is-null branch:
                    // {"$ne":5} matches 3 and null but not 5.
                    return operand.isNull() ? cb.isNotNull(expression)
                            : cb.or(cb.isNull(expression), cb.notEqual(expression, value(expression, operand, field)));
                case "$gt":
                case "$gte":
                case "$lt":
                case "$lte": {
                    if (operand.isNull())
                        throw new InvalidQueryException("Operator " + op + " of search field '" + field.getName() + "' needs a value");
                    Expression<Comparable> comparable = (Expression<Comparable>) expression;
                    // convert returns the property's wrapper or temporal type, which is Comparable
                    // for every non-null result it produces.
                    Comparable value = (Comparable) value(expression, operand, field);
                    switch (op) {
                        case "$gt":
                            return cb.greaterThan(comparable, value);
                        case "$gte":
                            return cb.greaterThanOrEqualTo(comparable, value);
                        case "$lt":
                            return cb.lessThan(comparable, value);
                        default:
                            return cb.lessThanOrEqualTo(comparable, value);
                    }
                }
                case "$in":
                    return in(expression, operand, field, false);
                case "$nin":
                    return in(expression, operand, field, true);
                case "$like":
                    return like(expression, operand, field, false, false);
                case "$not_like":
                    return like(expression, operand, field, false, true);
                case "$like_nocase":
                    return like(expression, operand, field, true, false);
                case "$not_like_nocase":
                    return like(expression, operand, field, true, true);
                default:
                    throw new InvalidQueryException("Unknown operator '" + op + "' for search field '" + field.getName() + "'");
            }
        }

        private Predicate in(Expression<?> expression, JsonNode operand, SearchField field, boolean negate) {
            // A scalar operand is treated as a one-element list, so {"$in":5} acts like
            // {"$in":[5]}.
            List<JsonNode> items = new ArrayList<>();
            if (operand.isArray())
                operand.forEach(items::add);
            else
                items.add(operand);
            boolean withNull = false;
            List<Object> values = new ArrayList<>();
            for (JsonNode item : items) {
                if (item.isNull())
                    withNull = true;
                else
                    values.add(value(expression, item, field));
            }
            Predicate in = values.isEmpty() ? null : expression.in(values);
            // $in: [] matches nothing (disjunction), [null] means is null, [1,null] means is null
            // or in (1), [1] means in (1).
            if (!negate) {
                if (in == null)
                    return withNull ? cb.isNull(expression) : cb.disjunction();
                return withNull ? cb.or(cb.isNull(expression), in) : in;
            }
            // $nin: [] matches everything (conjunction), [null] means is not null, [1,null] means
            // is not null and not in (1), [1] also matches nulls: is null or not in (1).
            if (in == null)
                return withNull ? cb.isNotNull(expression) : cb.conjunction();
            return withNull ? cb.and(cb.isNotNull(expression), cb.not(in)) : cb.or(cb.isNull(expression), cb.not(in));
        }

        /** Contains-match: the value's own % and _ match literally. */
        @SuppressWarnings("unchecked")
        private Predicate like(Expression<?> expression, JsonNode operand, SearchField field, boolean noCase, boolean negate) {
            if (operand.isNull() || operand.isContainerNode())
                throw new InvalidQueryException("A like operator of search field '" + field.getName() + "' needs a text value");
            // Non-string properties are cast to text with as(String.class), so like also runs on
            // numeric or date columns, in the provider's text form.
            Expression<String> text = String.class.equals(expression.getJavaType())
                    ? (Expression<String>) expression : expression.as(String.class);
            String value = operand.asText();
            if (noCase) {
                text = cb.lower(text);
                // Locale.ROOT keeps the lowercase mapping independent of the server's locale; the
                // column side is lowered in the database.
                value = value.toLowerCase(Locale.ROOT);
            }
            // Backslash is escaped first, so the escapes added for % and _ are not themselves
            // doubled; e.g. 10% becomes %10\%% and matches only a literal percent sign after 10.
            String pattern = "%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            Predicate like = cb.like(text, pattern, '\\');
            // Negated forms also match null columns, where SQL's NOT LIKE alone would be unknown.
            return negate ? cb.or(cb.isNull(expression), cb.not(like)) : like;
        }

        private Object value(Expression<?> expression, JsonNode node, SearchField field) {
            // Primitive property types become their wrappers (int to Integer), so the wrapper
            // checks in convert apply.
            Class<?> type = ClassUtils.resolvePrimitiveIfNecessary(expression.getJavaType());
            try {
                return convert(node, type, field);
            } catch (RuntimeException e) {
                throw new InvalidQueryException("Invalid value " + node + " for search field '" + field.getName() + "'", e);
            }
        }
    }

    /** A JSON value as an instance of the property's type. */
    private static Object convert(JsonNode node, Class<?> type, SearchField field) {
        if (node.isContainerNode())
            throw new IllegalArgumentException("not a single value");
        // The trimmed text is used for parsing; a String property keeps the untrimmed asText.
        String text = node.asText().trim();
        if (type.isEnum())
            return enumValue(type, text);
        if (type == String.class)
            return field.getType() == FieldType.ENUM && field.getEnumClass() != null
                    ? ((Enum<?>) enumValue(field.getEnumClass(), text)).name() : node.asText();
        if (type == Long.class)
            return node.isNumber() ? node.longValue() : Long.valueOf(text);
        if (type == Integer.class)
            return node.isNumber() ? node.intValue() : Integer.valueOf(text);
        if (type == Short.class)
            return node.isNumber() ? node.shortValue() : Short.valueOf(text);
        if (type == Byte.class)
            return Byte.valueOf(text);
        if (type == Double.class)
            return node.isNumber() ? node.doubleValue() : Double.valueOf(text);
        if (type == Float.class)
            return node.isNumber() ? node.floatValue() : Float.valueOf(text);
        if (type == BigDecimal.class)
            return new BigDecimal(text);
        if (type == BigInteger.class)
            return new BigInteger(text);
        if (type == Boolean.class) {
            if (node.isBoolean())
                return node.booleanValue();
            // Only a JSON boolean or the text true/false in any case is accepted; 1 or "yes" is
            // rejected.
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
                return Boolean.valueOf(text);
            throw new IllegalArgumentException("not a boolean");
        }
        // Every other type is treated as temporal; types unknown there are rejected.
        return temporal(node, text, type);
    }

    private static Object enumValue(Class<?> enumClass, String text) {
        // Constant names are tried before toString, both case-insensitively, so a name match wins
        // over another constant's toString.
        for (Object constant : enumClass.getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(text))
                return constant;
        }
        for (Object constant : enumClass.getEnumConstants()) {
            if (constant.toString().equalsIgnoreCase(text))
                return constant;
        }
        throw new IllegalArgumentException("no " + enumClass.getSimpleName() + " named " + text);
    }

    /** Dates come as epoch milliseconds (number or digits) or as ISO-8601 text. */
    private static Object temporal(JsonNode node, String text, Class<?> type) {
        // The JVM's default zone interprets text without an offset and converts to local types, so
        // results depend on the server's zone.
        ZoneId zone = ZoneId.systemDefault();
        Instant instant;
        // Only digits (optionally negative) count as epoch milliseconds: the text "42" means 42 ms
        // after the epoch, not a year.
        if (node.isNumber() || text.matches("-?\\d+")) {
            instant = Instant.ofEpochMilli(node.isNumber() ? node.longValue() : Long.parseLong(text));
        } else {
            instant = parseInstant(text, zone);
        }
        // Timestamp and sql.Date are Date subclasses, so they are checked before the general Date
        // branch to return their own type.
        if (type == java.sql.Timestamp.class)
            return java.sql.Timestamp.from(instant);
        if (type == java.sql.Date.class)
            return new java.sql.Date(instant.toEpochMilli());
        if (Date.class.isAssignableFrom(type))
            return Date.from(instant);
        if (Calendar.class.isAssignableFrom(type)) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(instant.toEpochMilli());
            return calendar;
        }
        if (type == Instant.class)
            return instant;
        if (type == LocalDateTime.class)
            return LocalDateTime.ofInstant(instant, zone);
        // The calendar day comes from the instant in the default zone, so an instant near midnight
        // may land on a different day than in UTC.
        if (type == LocalDate.class)
            return LocalDate.ofInstant(instant, zone);
        if (type == OffsetDateTime.class)
            return OffsetDateTime.ofInstant(instant, zone);
        if (type == ZonedDateTime.class)
            return ZonedDateTime.ofInstant(instant, zone);
        throw new IllegalArgumentException("values of type " + type.getSimpleName() + " are not searchable");
    }

    /**
     * Tried in order: text with an offset keeps its offset, local date-time text is read in the
     * zone, and a bare date means its start of day there; if all fail, the last
     * DateTimeParseException reaches value, which wraps it.
     */
    private static Instant parseInstant(String text, ZoneId zone) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            // not with an offset
        }
        try {
            return LocalDateTime.parse(text).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            // not a date-time
        }
        return LocalDate.parse(text).atStartOfDay(zone).toInstant();
    }
}
