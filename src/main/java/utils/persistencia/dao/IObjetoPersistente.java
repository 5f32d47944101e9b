package utils.persistencia.dao;

/**
 * Contract for entities that carry a numeric id.
 */
public interface IObjetoPersistente {

    /**
     * Retorna o id do objeto persistente
     */
    public Long getId();

}
