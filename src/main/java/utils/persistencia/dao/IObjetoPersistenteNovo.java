package utils.persistencia.dao;

import java.io.Serializable;
import java.util.List;

/**
 * Contract for entities identified by uuid that also carry a version and can report changes
 * against a saved snapshot.
 */
public interface IObjetoPersistenteNovo extends Serializable{
    
    /**
     * Retorna o uuid do objeto persistente
     */
    public String getUuid();
    
    /**
     * Retorna o versionamento do objeto persistente
     */
    public Long getVersion();
    
    /**
     * Modifica o versionamento do objeto persistente
     */
    public void setVersion(Long version);
    
    /**
     * Verifica se o objeto já foi persistido
     */
    public boolean isPersistente();
    
    
    /**
     * Limpa dados de um objeto persistente
     */
    public void clearPersistente();
    
    /**
     * Retorna uma descrição amigável do objeto persistente.
     * Ex.: Nome ou Descrição
     */
    public String getDisplay();
    
    /**
     * Retorna o valor(string) da coluna principal.
     * Ex.: Descrição
     */
    public String getValorColunaPrincipal();
    
    /**
     * Retorna o valor(string) da coluna secundária.
     * Ex.: Data Emissão
     */
    public String getValorColunaSecundaria();
    
     /**
      * The parent is skipped when referenced entities are compared, which avoids endless mutual
      * recursion.
      */
     public Boolean Changed(Object parent);

    public Boolean Changed();
    
    /**
     * Names of fields to exclude from the plain-value comparison in Changed().
     */
    public List<String> getFieldsChangeIgnore();

}
