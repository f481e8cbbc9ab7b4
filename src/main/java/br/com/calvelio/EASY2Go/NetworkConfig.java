package br.com.calvelio.EASY2Go;

/**
 * Configurações centralizadas para requisições de rede
 */
public class NetworkConfig {
    
    // Configurações de timeout
    public static final int CONNECTION_TIMEOUT_MS = 30000; // 30 segundos
    public static final int READ_TIMEOUT_MS = 30000; // 30 segundos
    public static final int WRITE_TIMEOUT_MS = 30000; // 30 segundos
    
    // Configurações de retry
    public static final int MAX_RETRY_ATTEMPTS = 3;
    public static final long RETRY_BASE_DELAY_MS = 1000; // 1 segundo
    
    private NetworkConfig() {
        // Construtor privado para evitar instanciação
    }
    
    /**
     * Calcula o delay para retry usando backoff exponencial
     */
    public static long getRetryDelay(int attempt) {
        // Doubles with each attempt, counting from zero: attempt 0 waits 1000 ms, attempt 1 waits
        // 2000 ms, attempt 2 waits 4000 ms.
        return RETRY_BASE_DELAY_MS * (long) Math.pow(2, attempt);
    }
}
