/*
 * Base entity that gives each new instance a fresh uuid, keeps a version and create and update
 * timestamps, and tracks field changes through a Memento snapshot. The snapshot is taken after a
 * load (PostLoad, or the uuid and version constructor) and is never persisted. Changed builds a
 * snapshot of the current state and compares the saved one against it. Before an update, the
 * update timestamp is refreshed only when that comparison finds a change. Equality uses the
 * subclass id once both sides have one, and the uuid otherwise.
 */
package utils.persistencia.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlRootElement;

import utils.Memento;

/**
 * Base das entidades persistentes, com uuid, versionamento e datas de
 * auditoria
 */
@MappedSuperclass
@XmlRootElement
public abstract class ObjetoPersistente implements IObjetoPersistente, IObjetoPersistenteNovo, Serializable {

    //Último uuid gerado, para não repetir uuids consecutivos
    private static String lastUuid;

    private static final long serialVersionUID = 1L;

    @Basic
    private String uuid;

    /**
     * A null or 0 version means not yet persisted; see isPersistente.
     */
    @Version
    private Long version;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(insertable = true, updatable = false)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(insertable = true, updatable = true)
    private Date updateDate;

    /**
     * Transient, so it is never stored; while it is null, Changed reports true.
     */
    @Transient
    private Memento memento;

    //Garante que não serão gerados dois uuids iguais seguidos
    private void gerarUUID() {
        // Generates again only when the new uuid equals the last one this class produced; lastUuid
        // is static and shared by all subclasses.
        do {
            uuid = UUID.randomUUID().toString();
        } while (lastUuid != null && lastUuid.equals(uuid));
        lastUuid = uuid;
    }

    public ObjetoPersistente() {
        gerarUUID();
    }

    public ObjetoPersistente(Long version, String uuid) {
        this.uuid = uuid;
        this.version = version;

        // The snapshot is taken inside this constructor, before any subclass constructor body or
        // field initializer runs, so subclass fields are captured at the values they hold at that
        // point.
        PostLoad();
    }

    public ObjetoPersistente(ObjetoPersistente objetoPersistente) {
        this.uuid = objetoPersistente.uuid;
        this.version = objetoPersistente.version;
        this.createDate = objetoPersistente.createDate;
        this.updateDate = objetoPersistente.updateDate;

        // The copy shares the source's snapshot object, so Changed on the copy compares against
        // the source's loaded state.
        this.memento = objetoPersistente.memento;
    }

    public void saveMemento() {
        try {
            memento = new Memento(this, getClass());
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(ObjetoPersistenteNovo.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ObjetoPersistenteNovo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public List<String> getFieldsChangeIgnore() {
        return new ArrayList<>();
    }

    @PostLoad
    public void PostLoad() {
        saveMemento();
    }

    @PrePersist
    void Auditoria() {
        // Both dates get the insertion time; createDate's column is not updatable, so later
        // updates leave it as it is.
        setCreateDate(new Date());
        setUpdateDate(new Date());
    }

    @PreUpdate
    void AuditoriaUpdate() {
        // The comparison skips updateDate, version and createDate, so setting the date here does
        // not by itself count as a change.
        if (Changed()) {
            setUpdateDate(new Date());
        }
    }

    @Override
    public Boolean Changed() {
        try {
            Memento current = new Memento(this, getClass());

            if (memento != null) {
                // Uses the subclass's ignore list, while Changed(parent) below passes an empty
                // one.
                return memento.Changed(current, null, getFieldsChangeIgnore());
            }
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(ObjetoPersistenteNovo.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached when there is no snapshot or reflection failed; both cases count as changed.
        return Boolean.TRUE;
    }

    @Override
    public Boolean Changed(Object parent) {
        try {
            Memento current = new Memento(this, getClass());

            if (memento != null) {
                return memento.Changed(current, parent, new ArrayList<>());
            }
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(ObjetoPersistente.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Boolean.TRUE;
    }

    /**
     * Compara este objeto persistente com outro da mesma classe: pelo id
     * quando ambos têm id, senão pelo uuid.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(getClass().equals(obj.getClass()))) {
            return false;
        }
        ObjetoPersistente o = (ObjetoPersistente) obj;
        //Já foi persistido
        if (getId() != null && o.getId() != null) {
            // Example: ids 5 and 5 are equal even with different uuids; if either id is null, the
            // uuids decide.
            return getId().equals(o.getId());
        } else {
            return getUuid().equals(o.getUuid());
        }
    }

    @Override
    public int hashCode() {
        // Based only on the uuid, and 0 when the uuid is null.
        return getUuid() != null ? getUuid().hashCode() : 0;
    }

    public int compareTo(ObjetoPersistente o) {
        // Orders by id; both ids must be non-null.
        return getId().compareTo(o.getId());
    }

    public Boolean equalMomento(ObjetoPersistente o) {
        try {
            if (o.getClass().equals(getClass())) {
                Memento current = new Memento(this, getClass());
                Memento parametro = new Memento(o, o.getClass());
                // True when snapshots of the two objects show no difference; false for a different
                // class or a reflection error.
                return !current.Changed(parametro, null, getFieldsChangeIgnore());
            }
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(ObjetoPersistenteNovo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Boolean.FALSE;
    }

    @Override
    public boolean isPersistente() {
        // Example: a null or 0 version gives false, and a version of 1 gives true.
        return getVersion() != null && getVersion() != 0L;
    }

    @Override
    public String toString() {
        return "Instância de " + getClass().getName() + " (Uuid: " + getUuid() + ")";
    }

    @Override
    public abstract Long getId();

    public abstract void setId(Long id);

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Long getVersion() {
        return version;
    }

    @Override
    public void setVersion(Long version) {
        this.version = version;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public void clearPersistente() {
        // Makes the object look new, with no id, a fresh uuid, no dates and no version; the stored
        // snapshot is left as it was.
        setId(null);
        gerarUUID();
        setCreateDate(null);
        setUpdateDate(null);
        version = null;
    }

}
