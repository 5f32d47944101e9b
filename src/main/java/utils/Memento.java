/*
 * Takes a snapshot of an object's private fields that are neither static nor final, across its
 * whole class hierarchy, and compares an older snapshot with a newer one to find which fields
 * changed. The constructor groups each field by its current value: plain values, nested snapshots
 * of embeddables, uuids of persistent references and lists, string forms of maps, or a list of
 * nulls. Changed walks the older snapshot's groups and reads the newer side from the other
 * snapshot or, for persistent references and lists, from its live object. It also asks referenced
 * persistent objects whether they changed, passing this object as parent, and records the changed
 * field names.
 */
package utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

import utils.comuns.AbstractEmbeddable;
import utils.persistencia.dao.ObjetoPersistente;
import utils.persistencia.dao.ObjetoPersistenteNovo;

@XmlRootElement
public class Memento<T> {

    /**
     * Changed reads the newer snapshot's persistent references and lists from this object by
     * reflection, not from its maps, so their state at call time is what gets compared.
     */
    private T object;
    /**
     * The field walk starts from this class and then climbs through every superclass.
     */
    private Class<T> classe;

    /**
     * Plain non-null values keyed by Field; Field objects for the same declared field compare
     * equal, so two snapshots of one class share keys.
     */
    private Map<Field, Object> values = new HashMap<>();
    /**
     * Persistent references stored by uuid, lists stored with a uuid for each persistent element
     * and the other elements as they are, and null for a null reference or a list holding any
     * embeddable.
     */
    private Map<Field, Object> valuesOthers = new HashMap<>();
    /**
     * Nested snapshots of AbstractEmbeddable values, compared recursively by Changed.
     */
    private Map<Field, Object> valuesObjects = new HashMap<>();
    /**
     * Maps kept as their toString result, so two maps count as equal when their string forms
     * match.
     */
    private Map<Field, Object> valuesMaps = new HashMap<>();
    /**
     * Fields that were null when captured, checked later against every map of the newer snapshot.
     */
    private List<Field> valuesNulls = new ArrayList<>();
    /**
     * Names of the fields found changed by the last Changed call on this snapshot.
     */
    private List<String> lastFieldsChange = new ArrayList<>();

    /**
     * Needed by JAXB, which the class annotation uses, to create instances; every group starts
     * empty.
     */
    public Memento() {

    }

    /**
     * The group is chosen by each field's runtime value, not its declared type, so a null List or
     * Map field lands in valuesNulls like any other null.
     */
    public Memento(T object, Class<T> classe) throws IllegalArgumentException, IllegalAccessException {
        this.object = object;
        this.classe = classe;

        // Climbs through getSuperclass until it passes Object, so fields declared in bases such as
        // ObjetoPersistente are captured too.
        Class currentSubClass = this.classe;
        do {
            for (Field field : currentSubClass.getDeclaredFields()) {
                //Ignora campos estáticos ou finals
                if (Modifier.isFinal(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                //Só guarda campos privados
                if (Modifier.isPrivate(field.getModifiers())) {
                    // Needed before get, because private fields can't otherwise be read by
                    // reflection.
                    field.setAccessible(true);
                    //Campo simples
                    if (!(field.get(object) instanceof ObjetoPersistente)
                            && !(field.get(object) instanceof ObjetoPersistenteNovo)
                            && !(field.get(object) instanceof List)
                            && !(field.get(object) instanceof Map)
                            && !(field.get(object) instanceof Memento)
                            ) {
                        // A null field is only listed here; Changed checks it later against the
                        // newer snapshot's groups.
                        if (field.get(object) == null) {
                            valuesNulls.add(field);
                        } else {
                            Object value = field.get(object);
                            if (value instanceof AbstractEmbeddable) {
                                // Embeddables get their own snapshot built from their runtime
                                // class, so Changed can compare them field by field.
                                valuesObjects.put(field, new Memento(field.get(object), value.getClass()));
                            } else {
                                // Any other value is stored as the reference itself and later
                                // compared with equals and compareTo.
                                values.put(field, field.get(object));

                            }

                        }
                    } else {
                        //Campos com objetos persistentes, listas ou mapas
                        if (!(field.get(object) instanceof Memento)) {

                            if (field.get(object) == null) {
                                valuesOthers.put(field, null);
                            } else if (field.get(object) instanceof ObjetoPersistente) {
                                // A persistent reference is reduced to its uuid; the referenced
                                // object's own state is checked at compare time through its
                                // Changed.
                                String uuid = ((ObjetoPersistente) field.get(object)).getUuid();
                                valuesOthers.put(field, uuid);
                            } else if (field.get(object) instanceof ObjetoPersistenteNovo) {
                                String uuid = ((ObjetoPersistenteNovo) field.get(object)).getUuid();
                                valuesOthers.put(field, uuid);
                            } else if (field.get(object) instanceof List) {
                                // Example: a list [A, 7] where A is persistent with uuid "a" is
                                // stored as ["a", 7].
                                List<Object> listUuids = new ArrayList<>();
                                for (Object o : (List) field.get(object)) {
                                    if ((o instanceof ObjetoPersistente) || (o instanceof ObjetoPersistenteNovo)) {
                                        String uuid = null;
                                        if (o instanceof ObjetoPersistente) {
                                            uuid = ((ObjetoPersistente) o).getUuid();
                                        } else {
                                            uuid = ((ObjetoPersistenteNovo) o).getUuid();
                                        }
                                        listUuids.add(uuid);
                                    } else if (o instanceof AbstractEmbeddable) {
                                        // One embeddable element discards the whole list, so it
                                        // is stored as null; an empty list stays as an empty
                                        // uuid list.
                                        listUuids = null;
                                        break;
                                    } else {
                                        listUuids.add(o);
                                    }
                                }
                                valuesOthers.put(field, listUuids);
                            } else if (field.get(object) instanceof Map) {
                                // Example: a HashMap holding k=1 is stored as the string "{k=1}".
                                valuesMaps.put(field, field.get(object).toString());
                            }
                        }
                    }
                }
            }
            currentSubClass = currentSubClass.getSuperclass();
        } while (currentSubClass != null);

    }

    //parent evita revalidar o objeto pai a partir dos seus relacionamentos
    @SuppressWarnings("unchecked")
    public Boolean Changed(Memento memento, Object parent, List<String> fieldsChangeIgnore) throws IllegalArgumentException, IllegalAccessException {
        // Changed is called on the older snapshot with the newer one as memento;
        // fieldsChangeIgnore can't be null, since contains is called on it for every field.
        List<String> fields = new ArrayList<String>();

        Boolean changed = Boolean.FALSE;

        // For plain values, the newer value is looked up by the same Field; it is null there if
        // the field became null or now falls in another group.
        for (Map.Entry<Field, Object> entry : getValues().entrySet()) {
            Field key = entry.getKey();
            if (fieldsChangeIgnore.contains(key.getName())) {
                continue;
            }

            //ignora campos de auditoria e versão
            if (key.getName().equals("updateDate") || key.getName().equals("version") || key.getName().equals("createDate")) {
                continue;
            }

            Object value = entry.getValue();
            Object newValue = memento.getValues().get(key);

            // Antes de newValue.equals, ambos foram verificados se não eram null
            if ((value == null && newValue != null) || (value != null && newValue == null) || (value != null && newValue != null && !value.equals(newValue))) {

                //Campos Comparable
                if (value instanceof Comparable && newValue instanceof Comparable) {
                    // Values that differ by equals but compare as 0 are not a change; for example,
                    // BigDecimal 1.0 and 1.00 are unequal by equals, but compareTo gives 0.
                    Comparable bValue = (Comparable) value;
                    Comparable bNewValue = (Comparable) newValue;
                    if (bValue.compareTo(bNewValue) != 0) {
                        changed = Boolean.TRUE;
                        fields.add(key.getName());
                    }
                }//Demais campos
                else {
                    // Once equals fails, a value that isn't Comparable, or a side that is null,
                    // counts as a change.
                    changed = Boolean.TRUE;
                    fields.add(key.getName());
                }
            }
        }

        // For embeddables, a null side is a change; otherwise the nested snapshots are compared
        // with no ignored fields, because this level's ignore list does not reach inside.
        for (Map.Entry<Field, Object> entry : getValuesObjects().entrySet()) {
            Field key = entry.getKey();
            if (fieldsChangeIgnore.contains(key.getName())) {
                continue;
            }

            Object value = entry.getValue();
            Object newValue = memento.getValuesObjects().get(key);

            if ((value == null && newValue != null) || (value != null && newValue == null)) {
                changed = Boolean.TRUE;
                fields.add(key.getName());
            } // Ambos não nulls
            else {
                Memento fieldCurrent = (Memento) newValue;
                Memento fieldMemento = (Memento) value;
                if (fieldMemento.Changed(fieldCurrent, parent, new ArrayList<>())) {
                    changed = Boolean.TRUE;
                    fields.add(key.getName());
                }
            }
        }

        // The old side is the stored uuid or uuid list; the new side is the field's live value in
        // the newer snapshot's object.
        for (Map.Entry<Field, Object> entry : getValuesOthers().entrySet()) {
            Field key = entry.getKey();
            if (fieldsChangeIgnore.contains(key.getName())) {
                continue;
            }
            Object value = entry.getValue();

            key.setAccessible(true);
            Object newValue = null;
            try {
                // If the read fails, the error is logged and newValue stays null, which counts as
                // a change when the old side is non-null.
                newValue = key.get(memento.getObject());
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                Logger.getLogger(Memento.class.getName()).log(Level.SEVERE, null, ex);
            }

            if ((value == null && newValue != null) || (value != null && newValue == null)) {
                changed = Boolean.TRUE;

                //Objetos persistentes
                fields.add(key.getName());
            } else if (value != null && newValue != null) {
                if (newValue instanceof ObjetoPersistente) {
                    // A child asked through Changed(this object) gets this object as parent, so it
                    // skips its back reference. Example: Order holds Item and Item holds Order;
                    // when Order asks Item, Item skips its order field because it equals the
                    // parent.
                    if (parent != null && (parent instanceof ObjetoPersistente)) {
                        //Se não validar para não ficar loop infinito, pois cada objeto manda validar o objeto pai
                        if (newValue.equals(parent)) {
                            continue;
                        }
                    }
                    String uuid = ((ObjetoPersistente) newValue).getUuid();
                    // The referenced object compares its own stored snapshot with its current
                    // state; it reports true if it has no snapshot.
                    Boolean change = ((ObjetoPersistente) newValue).Changed(this.getObject());

                    // A change is either a different uuid, meaning another object is now
                    // referenced, or a change inside the same object.
                    if (!value.equals(uuid) || change) {
                        changed = Boolean.TRUE;

                        //Objetos persistentes
                        fields.add(key.getName());
                    }
                } else if (newValue instanceof ObjetoPersistenteNovo) {
                    if (parent != null && (parent instanceof ObjetoPersistenteNovo)) {
                        //Se não validar para não ficar loop infinito, pois cada objeto manda validar o objeto pai
                        if (newValue.equals(parent)) {
                            continue;
                        }
                    }
                    String uuid = ((ObjetoPersistenteNovo) newValue).getUuid();
                    // The same check for ObjetoPersistenteNovo references, which keep their own
                    // uuid and snapshot.
                    Boolean change = ((ObjetoPersistenteNovo) newValue).Changed(this.getObject());

                    if (!value.equals(uuid) || change) {
                        changed = Boolean.TRUE;

                        //Objetos persistentes
                        fields.add(key.getName());
                    }
                } else if (newValue instanceof List) {
                    List newList = (List) newValue;
                    if (value == null) {
                        changed = Boolean.TRUE;
                        fields.add(key.getName());
                    } else {
                        List<Object> oldList = (List) value;
                        // Example: an old ["a","b"] against a new list of three elements is a
                        // change without any element being looked at.
                        if (oldList.size() != newList.size()) {
                            changed = Boolean.TRUE;
                            fields.add(key.getName());
                        } else {
                            // For lists of equal size, elements are compared by uuid, or as they
                            // are if not persistent, position by position, so reordering the
                            // list counts as a change.
                            for (int i = 0; i < oldList.size(); i++) {
                                Object oldUuid = oldList.get(i);
                                Object newUuid = null;
                                if (newList.get(i) instanceof ObjetoPersistente) {
                                    newUuid = ((ObjetoPersistente) newList.get(i)).getUuid();
                                } else if (newList.get(i) instanceof ObjetoPersistenteNovo) {
                                    newUuid = ((ObjetoPersistenteNovo) newList.get(i)).getUuid();
                                } else {
                                    newUuid = newList.get(i);
                                }

                                if (!Objects.equals(oldUuid, newUuid)) {
                                    changed = Boolean.TRUE;
                                    fields.add(key.getName());
                                }
                            }
                        }
                    }
                    // Each persistent element is then asked whether it changed, with this object
                    // as parent; the scan stops at the first element that isn't persistent, so
                    // later elements are not asked.
                    for (Object o : newList) {
                        if ((o instanceof ObjetoPersistente) || (o instanceof ObjetoPersistenteNovo)) {
                            if (o instanceof ObjetoPersistente) {
                                ObjetoPersistente op = (ObjetoPersistente) o;

                                if (op.Changed(this.getObject())) {
                                    changed = Boolean.TRUE;
                                    fields.add(key.getName());
                                }
                            } else if (o instanceof ObjetoPersistenteNovo) {
                                ObjetoPersistenteNovo op = (ObjetoPersistenteNovo) o;

                                if (op.Changed(this.getObject())) {
                                    changed = Boolean.TRUE;
                                    fields.add(key.getName());
                                }
                            }
                        } else {
                            break;
                        }
                    }

                } else if (newValue instanceof Object) {
                    if (value instanceof Memento) {
                        Memento fieldCurrent = new Memento<>(newValue, Object.class);
                        Memento fieldMemento = (Memento) value;
                        changed = fieldMemento.Changed(fieldCurrent, null, new ArrayList<>());
                        fields.add(key.getName());
                    }
                }
            }
        }

        // The live map's toString is compared with the stored string; for example, "{k=1}" against
        // "{k=2}" is a change.
        for (Map.Entry<Field, Object> entry : getValuesMaps().entrySet()) {
            Field key = entry.getKey();
            if (fieldsChangeIgnore.contains(key.getName())) {
                continue;
            }
            Object value = entry.getValue();

            key.setAccessible(true);
            Object newValue = null;
            try {
                Object mapValue = key.get(memento.getObject());
                newValue = mapValue != null ? mapValue.toString() : null;
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                Logger.getLogger(Memento.class.getName()).log(Level.SEVERE, null, ex);
            }

            if ((value == null && newValue != null) || value != null && newValue == null) {
                changed = Boolean.TRUE;
                fields.add(key.getName());
            } else if (value != null && newValue != null && !value.equals(newValue)) {
                changed = Boolean.TRUE;
                fields.add(key.getName());
            }
        }

        // Every field that was null is checked here, except fields in fieldsChangeIgnore.
        for (Field key : getValuesNulls()) {
            if (fieldsChangeIgnore.contains(key.getName())) {
                continue;
            }
            //ignora campos de auditoria e versão
            if (key.getName().equals("updateDate") || key.getName().equals("version")) {
                continue;
            }
            if (key.getName().equals("createDate")) {
                continue;
            }

            // A non-null plain value in the newer snapshot means the field has gained a value.
            Object newValue = memento.getValues().get(key);

            if (newValue != null) {
                changed = Boolean.TRUE;
                fields.add(key.getName());
            }
            // A list holding an embeddable is stored as null, so the key itself is looked up.
            if (memento.getValuesOthers().containsKey(key) || memento.getValuesObjects().containsKey(key)
                    || memento.getValuesMaps().containsKey(key)) {
                changed = Boolean.TRUE;
                fields.add(key.getName());
            }

        }
        // Replaces the previous list, so getLastFieldsChange reflects only this call.
        setLastFieldsChange(fields);
        return changed;
    }

    /**
     * Empty until Changed has run on this snapshot.
     */
    public List<String> getLastFieldsChange() {
        return lastFieldsChange;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public Class<T> getClasse() {
        return classe;
    }

    public void setClasse(Class<T> classe) {
        this.classe = classe;
    }

    public Map<Field, Object> getValues() {
        return values;
    }

    public void setValues(Map<Field, Object> values) {
        this.values = values;
    }

    public Map<Field, Object> getValuesOthers() {
        return valuesOthers;
    }

    public void setValuesOthers(Map<Field, Object> valuesOthers) {
        this.valuesOthers = valuesOthers;
    }

    public Map<Field, Object> getValuesObjects() {
        return valuesObjects;
    }

    public void setValuesObjects(Map<Field, Object> valuesObjects) {
        this.valuesObjects = valuesObjects;
    }

    public Map<Field, Object> getValuesMaps() {
        return valuesMaps;
    }

    public void setValuesMaps(Map<Field, Object> valuesMaps) {
        this.valuesMaps = valuesMaps;
    }

    public List<Field> getValuesNulls() {
        return valuesNulls;
    }

    public void setValuesNulls(List<Field> valuesNulls) {
        this.valuesNulls = valuesNulls;
    }

    public void setLastFieldsChange(List<String> lastFieldsChange) {
        this.lastFieldsChange = lastFieldsChange;
    }

}
